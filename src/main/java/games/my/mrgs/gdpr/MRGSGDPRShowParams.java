package games.my.mrgs.gdpr;

import android.graphics.Color;

/**
 * How the agreement is shown: the page (an asset path) for each show reason, the background colour,
 * whether links open in the app's web view, and the dialog's localization.
 */
public final class MRGSGDPRShowParams {
    private String initialAgreementFile;
    private String updateAgreementFile;
    private String publisherUpdateFile;
    private int backgroundColor = Color.WHITE;
    private boolean useWebViewForExternalLinks;
    private boolean withAdvertising;
    private boolean automaticCOPPAFlowEnabled;
    private MRGSGDPRLocalization localization;

    public MRGSGDPRShowParams copy() {
        MRGSGDPRShowParams copy = new MRGSGDPRShowParams();
        copy.initialAgreementFile = initialAgreementFile;
        copy.updateAgreementFile = updateAgreementFile;
        copy.publisherUpdateFile = publisherUpdateFile;
        copy.backgroundColor = backgroundColor;
        copy.useWebViewForExternalLinks = useWebViewForExternalLinks;
        copy.withAdvertising = withAdvertising;
        copy.automaticCOPPAFlowEnabled = automaticCOPPAFlowEnabled;
        copy.localization = localization;
        return copy;
    }

    public void setInitialAgreementFile(String fileName) {
        initialAgreementFile = fileName;
    }

    public void setUpdateAgreementFile(String fileName) {
        updateAgreementFile = fileName;
    }

    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    public void setPublisherUpdateFile(String fileName) {
        publisherUpdateFile = fileName;
    }

    public void setBackgroundColor(int red, int green, int blue) {
        backgroundColor = Color.rgb(red, green, blue);
    }

    /** Components from 0 to 1. */
    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        backgroundColor = Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setUseWebViewForExternalLinks(boolean value) {
        useWebViewForExternalLinks = value;
    }

    public boolean isExternalLinksInWebViewAllowed() {
        return useWebViewForExternalLinks;
    }

    /** The agreement asks for advertising consent too. */
    public void withAdvertising(boolean value) {
        withAdvertising = value;
    }

    public void setAutomaticCOPPAFlowEnabled(boolean value) {
        automaticCOPPAFlowEnabled = value;
    }

    public boolean isAutomaticCOPPAFlowEnabled() {
        return automaticCOPPAFlowEnabled;
    }

    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    public void setLocalization(MRGSGDPRLocalization localization) {
        this.localization = localization;
    }

    /**
     * The page for this reason: the initial one, the update one, or the publisher update one (the
     * update page when none is set). A user who accepted without advertising is shown the initial
     * page when the agreement now asks for it. Null for NONE.
     */
    public String findSuitableXmlFile(MRGSGDPRShowReason reason, MRGSGDPRAgreement agreement, boolean isAdvertisingAccepted) {
        switch (reason) {
            case INITIAL:
                return initialAgreementFile;
            case VERSION_UPDATE:
                return withAdvertising && !isAdvertisingAccepted ? initialAgreementFile : updateAgreementFile;
            case PUBLISHER_UPDATE:
                return publisherUpdateFile != null ? publisherUpdateFile : updateAgreementFile;
            default:
                return null;
        }
    }
}
