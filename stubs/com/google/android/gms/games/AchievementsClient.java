// Stand-in for Google Play Games services (the service can't be reached here): the achievements of
// the local test player, the same ones that the v1 calls (Games.Achievements) keep; calls made
// while the player isn't signed in fail, or do nothing where nothing comes back.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.tasks.Task;

public final class AchievementsClient {
    private final Context context;

    AchievementsClient(Context context) {
        this.context = context;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return signedIn() ? new Task<>(new AnnotatedData<>(Achievements.load(context)), null) : this.<AnnotatedData<AchievementBuffer>>failed();
    }

    public Task<Intent> getAchievementsIntent() {
        return signedIn() ? new Task<>(GamesScreenActivity.intent(context, GamesScreenActivity.ACHIEVEMENTS), null) : this.<Intent>failed();
    }

    public void unlock(String id) {
        if (signedIn())
            Achievements.unlock(context, id);
    }

    public Task<Void> revealImmediate(String id) {
        if (!signedIn())
            return failed();
        Achievements.reveal(context, id);
        return new Task<>(null, null);
    }

    public void increment(String id, int numSteps) {
        if (signedIn())
            Achievements.increment(context, id, numSteps);
    }

    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        if (!signedIn())
            return failed();
        Achievements.setSteps(context, id, numSteps);
        // The result tells whether the steps newly unlocked the achievement; steps never unlock one here.
        return new Task<>(false, null);
    }

    private boolean signedIn() {
        return LocalPlayer.isSignedIn(context);
    }

    private <T> Task<T> failed() {
        return new Task<>(null, new ApiException(new Status(PlayersClient.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED")));
    }
}
