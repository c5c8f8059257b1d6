package com.my.mcsocial;

/**
 * The network has no object of that kind with that id.
 */
public class MCSNotFoundException extends MCSocialException {

    public MCSNotFoundException(String what, String id) {
        super(-1, String.format("%s '%s' not found", what, id));
    }
}
