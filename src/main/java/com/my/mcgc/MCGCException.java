package com.my.mcgc;

/**
 * MCGCException represents all errors that can occur on server
 * or locally during server supported operations.
 * All exceptions which giving through callbacks from other methods are instances of this class.
 *
 * You should handle these fails in callbacks.
 */

public class MCGCException extends Exception {
    /**
     * Server error code for a save conflict
     */
    public static final int SERVER_ERROR_SAVE_CONFLICT = 1;

    /**
     * Server error code for a permission error
     */
    public static final int SERVER_ERROR_PERMISSION = -48;

    /**
     * Code for failed request to a server.
     */
    public static final int ERROR_SEND_SERVER_REQUEST = 0xe001;

    /**
     * Code for failed parsing of server response.
     */
    public static final int ERROR_PARSE_SERVER_RESPONSE = 0xe002;

    /**
     * Code for invalid current session.
     */
    public static final int ERROR_NOT_VALID_SESSION = 0xe003;

    /**
     * Code for a case when a requested object was not found.
     */
    public static final int ERROR_NOT_FOUND = 0xe004;


    /**
     * Code for a case when creator or opponent has not confirmed the match request
     */
    public static final int ERROR_NOT_CONFIRMED_MATCH_REQUEST = 0xe005;

    /**
     * Code for a case when the operation requires write permissions
     */
    public static final int ERROR_NEED_WRITE_PERMISSIONS = 0xe006;

    /**
     * Code for a case when server has a newer save
     */
    public static final int ERROR_SAVE_CONFLICT = 0xe007;

    /**
     * Code for a case when passed data is incorrect or incomplete
     */
    public static final int ERROR_WRONG_DATA = 0xe008;

    /**
     * Code, description and cause are fixed at construction; getMessage returns the description.
     */
    private final int mCode;
    private final String mDescription;
    private final Exception mReason;

    /**
     * The description comes from getDescriptionByCode, which gives an empty string for codes it
     * does not list, including the two server codes.
     */
    public MCGCException(int error) {
        this(error, getDescriptionByCode(error));
    }

    public MCGCException(int error, String description) {
        this(error, description, null);
    }

    /**
     * Takes its description from the cause's localized message, so reason must not be null here.
     */
    MCGCException(int error, Exception reason) {
        this(error, reason.getLocalizedMessage(), reason);
    }

    MCGCException(int error, String description, Exception reason) {
        // The cause is kept in mReason rather than passed to super, so getCause stays null; use
        // getReason.
        super();

        mCode = error;
        mDescription = description;
        mReason = reason;
    }

    /**
     * Gets the error message for this exception.
     *
     * @return The error message for this exception.
     */
    @Override
    public String getMessage() {
        return getDescription();
    }

    /**
     * Gets the error code for this exception.
     *
     * @return The error code for this exception.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Gets the detailed description for this exception.
     *
     * @return The detailed description for this exception.
     */
    public String getDescription() {
        return mDescription;
    }

    public Exception getReason() {
        return mReason;
    }

    @Override
    public String toString() {
        return "MCGCException{" +
                "code=" + mCode +
                ", description='" + mDescription + '\'' +
                ", reason=" + mReason +
                '}';
    }

    /**
     * Only the local 0xe0xx codes have texts; any other code falls through to "".
     */
    private static String getDescriptionByCode(int code) {
        switch (code) {
            case ERROR_SEND_SERVER_REQUEST:
                return "Fail to send request to MCGC server!";
            case ERROR_PARSE_SERVER_RESPONSE:
                return "Fail to parse MCGC server response!";
            case ERROR_NOT_VALID_SESSION:
                return "Current session is invalid. Maybe you forget to start new session.";
            case ERROR_NOT_FOUND:
                return "Requested object wan not found!";
            case ERROR_NEED_WRITE_PERMISSIONS:
                return "This operation requires write permissions";
            case ERROR_SAVE_CONFLICT:
                return "Server has newer save";
            case ERROR_WRONG_DATA:
                return "Wrong or incomplete data was passed to the method";
            case ERROR_NOT_CONFIRMED_MATCH_REQUEST:
                return "Creator or opponent has not confirmed match request";
        }

        return "";
    }
}
