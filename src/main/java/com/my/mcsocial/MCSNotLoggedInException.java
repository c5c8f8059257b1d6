package com.my.mcsocial;

/**
 * The call needs a logged-in user and there is none.
 */
public class MCSNotLoggedInException extends MCSocialException {

    public MCSNotLoggedInException() {
        super(-1, "User is not logged in");
    }
}
