/*
 * Names a side of a match; toInt gives 1 or 2 for the sides and 0 for UNKNOWN.
 */
package com.my.mcgc;

public enum MCGCMatchParticipant {
    UNKNOWN,
    FIRST,
    SECOND;

    int toInt() {
        switch (this) {
            case UNKNOWN:
                return 0;
            case FIRST:
                return 1;
            case SECOND:
                return 2;
        }
        return 0;
    }
}
