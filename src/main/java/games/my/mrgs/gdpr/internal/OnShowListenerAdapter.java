package games.my.mrgs.gdpr.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDRPShowResult;

/**
 * Hands the show results to the deprecated delegate: every result (the agreement accepted, or no
 * agreement needed) lets the user on, with whether advertising was accepted; an error ends it.
 */
class OnShowListenerAdapter implements MRGSGDPR.OnShowListener {
    private final MRGSGDPR.MRGSGDPRDelegate delegate;

    OnShowListenerAdapter(MRGSGDPR.MRGSGDPRDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onAgreementAccepted(MRGSGDRPShowResult result) {
        delegate.userHasAcceptedGDPR(result.getAcceptedAgreement() != null && result.getAcceptedAgreement().isWithAdvertising());
    }

    @Override
    public void onAgreementError(MRGSError error) {
        delegate.errorShowingAgreement();
    }
}
