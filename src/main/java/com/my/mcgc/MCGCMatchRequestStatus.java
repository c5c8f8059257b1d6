package com.my.mcgc;

/**
 * The request's "req_status" as the server sends it. NOT_CREATED and DELETED are set on the
 * client; an unreadable status falls back to UNKNOWN.
 */
public enum MCGCMatchRequestStatus {
    UNKNOWN,
    NOT_CREATED,
    SEARCHING,
    FOUND,
    CONFIRMED,
    DECLINED,
    DELETED;

    static MCGCMatchRequestStatus fromInt(int status) {
        switch (status) {
            case 0:
                return SEARCHING;
            case 1:
                return FOUND;
            case 2:
                return CONFIRMED;
            case 3:
                return DECLINED;
        }
        return UNKNOWN;
    }
}
