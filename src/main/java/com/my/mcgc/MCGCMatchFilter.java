/*
 * Chooses which matches MCGCMatch.load lists; toInt gives the "opened" code sent to the server.
 */
package com.my.mcgc;

public enum MCGCMatchFilter {
    ALL,
    NOT_FINISHED,
    FINISHED;

    int toInt() {
        switch (this) {
            case ALL:
                return 0;
            case NOT_FINISHED:
                return 1;
            case FINISHED:
                return 2;
        }
        return 0;
    }
}
