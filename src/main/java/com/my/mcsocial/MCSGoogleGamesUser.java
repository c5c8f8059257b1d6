package com.my.mcsocial;

import com.google.android.gms.games.Player;

/**
 * A Google Play Games player. The player has a display name and no real names, so it stands for
 * both the nick and the full name.
 */
class MCSGoogleGamesUser extends MCSUser {

    private MCSGoogleGamesUser() {
        super(7);
    }

    static MCSGoogleGamesUser fromPlayer(Player player) {
        MCSGoogleGamesUser user = new MCSGoogleGamesUser();
        user.setId(player.getPlayerId());
        user.setName(player.getDisplayName(), player.getDisplayName(), null, null, null);
        return user;
    }
}
