// Stand-in for Google Play Games services (the service can't be reached here): the current player
// is the local test player while signed in.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class PlayersClient {
    /** The status of a call made while the player isn't signed in. */
    static final int SIGN_IN_REQUIRED = 4;

    private final Context context;

    PlayersClient(Context context) {
        this.context = context;
    }

    public Task<Player> getCurrentPlayer() {
        if (!LocalPlayer.isSignedIn(context))
            return new Task<>(null, new ApiException(new Status(SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED")));
        return new Task<>(new Player(LocalPlayer.ID, LocalPlayer.DISPLAY_NAME), null);
    }
}
