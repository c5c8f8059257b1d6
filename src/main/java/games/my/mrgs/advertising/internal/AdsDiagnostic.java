/*
 * Records whether ad loading and showing have been requested, through loadContent and showContent,
 * and turns those two flags into an integration report and advice text for the diagnostic base
 * class.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

final class AdsDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAdvertising";

    private boolean isLoadContentCalled;
    private boolean isShowContentCalled;

    private AdsDiagnostic() {
        //Do nothing
    }

    public void loadContent() {
        this.isLoadContentCalled = true;
    }

    public void showContent() {
        this.isShowContentCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled is reported as true unconditionally; only the two call flags vary between
        // reports.
        return TAG + "{\n" +
                "\tisEnabled: true\n" +
                "\t" + "isLoadContentCalled: " + isLoadContentCalled + "\n" +
                "\t" + "isShowContentCalled: " + isShowContentCalled + "\n" +
                "}";
    }

    @Override
    public String getRecommendations() {
        // Result stays empty when both flags or neither flag is set; for example, load without
        // show yields only the second sentence.
        String recommendations = "";
        if (isShowContentCalled && !isLoadContentCalled) {
            recommendations += "Only show advertising method call detected. You should call load advertising method before show advertising method.\n";
        }
        if (isLoadContentCalled && !isShowContentCalled) {
            recommendations += "Only load advertising method call was detected. You should call show method to display mrgs advertising.\n";
        }
        return recommendations;
    }
}
