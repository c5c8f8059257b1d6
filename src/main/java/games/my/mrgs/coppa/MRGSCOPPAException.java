/*
 * Errors for the COPPA flow can be made only through the two factories, since the constructor is
 * private. Each factory fixes its own code and message.
 */
package games.my.mrgs.coppa;

import games.my.mrgs.MRGSError;

/** Why a COPPA flow couldn't run. */
public final class MRGSCOPPAException extends MRGSError {
    public static final int ACTIVITY_NOT_FOUND = 1;
    public static final int APP_ID_NOT_SET = 2;

    private MRGSCOPPAException(int code, String text) {
        super(code, text);
    }

    public static MRGSCOPPAException activityNotFound() {
        return new MRGSCOPPAException(ACTIVITY_NOT_FOUND, "Activity cannot be null");
    }

    public static MRGSCOPPAException appIdNotSet() {
        return new MRGSCOPPAException(APP_ID_NOT_SET, "AppId and secret must be set up");
    }
}
