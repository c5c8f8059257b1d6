package games.my.mrgs.gdpr;

/** How a showAgreement call ended without error. */
public interface MRGSGDRPShowResult {
    Reason getReason();

    /** The agreement just accepted; null unless the reason is AGREEMENT_ACCEPTED. */
    MRGSGDPRAcceptedAgreement getAcceptedAgreement();

    enum Reason {
        NO_AGREEMENT_UPDATES,
        NOT_COMPLIANT,
        AGREEMENT_ACCEPTED
    }
}
