/*
 * The outcome of a match, converted to and from the integer finish_status that MCGCMatch sends in
 * finish and reads when it fills from JSON. Codes run from 0 to 7 in declaration order, so each
 * value round-trips; for example, FIRST_PLAYER_TIMEOUT_LOSE is 6 in both directions.
 */
package com.my.mcgc;

public enum MCGCMatchResult {
    UNKNOWN,
    TIE,
    FIRST_PLAYER_WIN,
    SECOND_PLAYER_WIN,
    FIRST_PLAYER_SURRENDER,
    SECOND_PLAYER_SURRENDER,
    FIRST_PLAYER_TIMEOUT_LOSE,
    SECOND_PLAYER_TIMEOUT_LOSE;

    int toInt() {
        switch (this) {
            case UNKNOWN:
                return 0;
            case TIE:
                return 1;
            case FIRST_PLAYER_WIN:
                return 2;
            case SECOND_PLAYER_WIN:
                return 3;
            case FIRST_PLAYER_SURRENDER:
                return 4;
            case SECOND_PLAYER_SURRENDER:
                return 5;
            case FIRST_PLAYER_TIMEOUT_LOSE:
                return 6;
            case SECOND_PLAYER_TIMEOUT_LOSE:
                return 7;
        }
        return 0;
    }

    /**
     * Any code outside 0 to 7 gives UNKNOWN, and so does a missing finish_status, which is read as
     * 0.
     */
    static MCGCMatchResult fromInt(int result) {
        switch (result) {
            case 0:
                return UNKNOWN;
            case 1:
                return TIE;
            case 2:
                return FIRST_PLAYER_WIN;
            case 3:
                return SECOND_PLAYER_WIN;
            case 4:
                return FIRST_PLAYER_SURRENDER;
            case 5:
                return SECOND_PLAYER_SURRENDER;
            case 6:
                return FIRST_PLAYER_TIMEOUT_LOSE;
            case 7:
                return SECOND_PLAYER_TIMEOUT_LOSE;
        }
        return UNKNOWN;
    }
}
