package com.my.mcsocial;

/**
 * The user closed the login or dialog without finishing it.
 */
public class MCSUserCancelException extends MCSocialException {

    public MCSUserCancelException() {
        super(-1, "Canceled by user");
    }
}
