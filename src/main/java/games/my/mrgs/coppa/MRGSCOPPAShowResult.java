/*
 * Holds the single reason a COPPA flow finished without error. The reason is fixed at construction
 * and printed by toString.
 */
package games.my.mrgs.coppa;

/** How a COPPA flow ended without error. */
public final class MRGSCOPPAShowResult {
    private final Reason reason;

    public MRGSCOPPAShowResult(Reason reason) {
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "MRGSCOPPAShowResult{reason=" + reason + "}";
    }

    public enum Reason {
        UNKNOWN,
        USER_OVERAGED,
        NO_AGREEMENT_UPDATES,
        AGREEMENT_ACCEPTED,
        OUTSIDE_SCOPE_COPPA
    }
}
