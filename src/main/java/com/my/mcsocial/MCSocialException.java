package com.my.mcsocial;

import twitter4j.TwitterException;

/**
 * An error of a social network: a code (the network's own, or -1) and a description.
 */
public class MCSocialException extends Exception {

    private final int mCode;
    private final String mDescription;

    public MCSocialException() {
        this(-1, "Unknown error");
    }

    public MCSocialException(int code, String description) {
        super(description);
        mCode = code;
        mDescription = description;
    }

    public MCSocialException(String description, Exception cause) {
        super(description, cause);
        mCode = -1;
        mDescription = description;
    }

    public MCSocialException(Exception cause) {
        this(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    /**
     * A failed Twitter call, with its HTTP status as the code.
     */
    static MCSocialException fromTwitter(TwitterException e) {
        return new MCSocialException(e.getStatusCode(), e.getMessage());
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
