package com.my.mcsocial;

/**
 * An object handed to the network lacks a field that the call needs.
 */
public class MCSIncompleteDataException extends MCSocialException {

    public MCSIncompleteDataException(String className, String fieldName) {
        super(-1, String.format("%s has no %s", className, fieldName));
    }
}
