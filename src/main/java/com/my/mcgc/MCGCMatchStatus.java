package com.my.mcgc;

/**
 * The match's "round_status" as the server sends it; fromInt never returns null, since the status
 * is switched on.
 */
public enum MCGCMatchStatus {
    UNKNOWN,
    WAITING_FOR_PLAYERS,
    FIRST_PLAYER_TURN,
    SECOND_PLAYER_TURN,
    FINISHED;

    static MCGCMatchStatus fromInt(int status) {
        switch (status) {
            case 1:
                return WAITING_FOR_PLAYERS;
            case 2:
                return FIRST_PLAYER_TURN;
            case 3:
                return SECOND_PLAYER_TURN;
            case 4:
                return FINISHED;
        }
        return UNKNOWN;
    }
}
