// Stand-in for Google Play Games services (the service can't be reached here): the local test
// player.
package com.google.android.gms.games;

public final class Player {
    private final String id;
    private final String displayName;

    Player(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
