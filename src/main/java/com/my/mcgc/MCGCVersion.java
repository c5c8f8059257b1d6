package com.my.mcgc;

/**
 * Wrapper for SDK version info
 */
@SuppressWarnings( { "WeakerAccess", "unused" })
public class MCGCVersion {
    // Exposed as plain strings; the two values are not checked against each other.
    public static final String LIB_VERSION = "1.1.3";
    public static final String LIB_BUILD   = "6714";
}
