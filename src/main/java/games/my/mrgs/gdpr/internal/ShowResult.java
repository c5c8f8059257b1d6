/*
 * An immutable show result holds why the flow ended and the accepted agreement, if one was
 * accepted. The one-argument constructor leaves the agreement null, which OnShowListenerAdapter
 * reads as advertising refused.
 */
package games.my.mrgs.gdpr.internal;

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement;
import games.my.mrgs.gdpr.MRGSGDRPShowResult;

class ShowResult implements MRGSGDRPShowResult {
    private final Reason reason;
    private final MRGSGDPRAcceptedAgreement acceptedAgreement;

    ShowResult(Reason reason) {
        this(reason, null);
    }

    ShowResult(Reason reason, MRGSGDPRAcceptedAgreement acceptedAgreement) {
        this.reason = reason;
        this.acceptedAgreement = acceptedAgreement;
    }

    @Override
    public Reason getReason() {
        return reason;
    }

    @Override
    public MRGSGDPRAcceptedAgreement getAcceptedAgreement() {
        return acceptedAgreement;
    }

    @Override
    public String toString() {
        return "ShowResult{reason=" + reason + ", acceptedAgreement=" + acceptedAgreement + "}";
    }
}
