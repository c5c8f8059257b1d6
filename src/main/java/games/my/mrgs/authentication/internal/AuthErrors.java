/*
 * Builds the sign-in errors as MRGSError values, each one pairing one of the four codes below with
 * a message. Only apiError takes its message from the caller; the other three always use a fixed
 * English message.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSError;

/**
 * The sign-in errors.
 */
public final class AuthErrors {
    /**
     * The codes 1 to 4 are distinct, so a caller can tell the error kinds apart by comparing
     * getCode-style values with these constants.
     */
    public static final int API_ERROR = 1;
    public static final int NO_INTERNET_CONNECTION = 2;
    public static final int TIMEOUT = 3;
    public static final int CANCELED = 4;

    private AuthErrors() {
    }

    public static MRGSError apiError(String message) {
        return new MRGSError(API_ERROR, message);
    }

    public static MRGSError noInternetConnection() {
        return new MRGSError(NO_INTERNET_CONNECTION, "No internet connection");
    }

    public static MRGSError timeoutError() {
        return new MRGSError(TIMEOUT, "Request timed out");
    }

    public static MRGSError canceled() {
        return new MRGSError(CANCELED, "Login canceled");
    }
}
