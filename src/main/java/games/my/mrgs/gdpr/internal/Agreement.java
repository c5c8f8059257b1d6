package games.my.mrgs.gdpr.internal;

import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;

/** The agreement for the user's region: PIPA for a user under PIPA, else GDPR. */
class Agreement implements MRGSGDPRAgreement {
    private final MRGSGDPRRegulation regulation;

    Agreement(ComplianceInfo info) {
        regulation = info != null && info.isUnderPIPA() ? MRGSGDPRRegulation.PIPA : MRGSGDPRRegulation.GDPR;
    }

    @Override
    public MRGSGDPRRegulation getRegulation() {
        return regulation;
    }

    @Override
    public String toString() {
        return "Agreement{regulation=" + regulation + "}";
    }
}
