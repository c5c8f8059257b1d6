/*
 * Converts each leaderboard period to and from the strings the server uses: "all", "day", "week"
 * and "month".
 */
package com.my.mcgc;

/**
 * Enum for all possible leaderboard types
 *
 */
public enum MCGCLeaderboardType {
    /**
     * Score for all time
     */
    ALL,

    /**
     * Daily score
     */
    DAILY,

    /**
     * Weekly score
     */
    WEEKLY,

    /**
     * Monthly score
     */
    MONTHLY;

    String toServerType() {
        switch (this) {
            case ALL:
                return "all";
            case DAILY:
                return "day";
            case WEEKLY:
                return "week";
            case MONTHLY:
                return "month";
        }

        // Java requires a return after a switch on enum constants; each constant returns inside
        // the switch.
        return "";
    }

    /**
     * Any unrecognised or null string, including "all", falls back to ALL, so every constant
     * survives a round trip through toServerType.
     */
    static MCGCLeaderboardType fromServerType(String serverType) {
        if ("day".equals(serverType)) {
            return DAILY;
        } else if("week".equals(serverType)) {
            return WEEKLY;
        } else if ("month".equals(serverType)) {
            return MONTHLY;
        } else {
            return ALL;
        }
    }
}
