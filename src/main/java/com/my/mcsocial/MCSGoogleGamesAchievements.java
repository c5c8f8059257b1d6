/*
 * Wraps the Play Games achievements client for one activity and the signed-in account captured
 * when MCSGoogleGames.achievements() built it. Every operation first checks that both are present;
 * if not, it returns without calling back. load, reveal, setSteps and showAll report through task
 * completion listeners, while unlock and increment report success as soon as the request is
 * issued. The overloads that take an MCSAchievement just forward its achievementId.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings( { "WeakerAccess", "unused" })
public class MCSGoogleGamesAchievements {
    // Fixed at construction: the isLoggedIn check below only tests these for null and does not ask
    // Google Sign-In again.
    private final Activity gamesActivity;
    private final GoogleSignInAccount signInAccount;

    MCSGoogleGamesAchievements(Activity gamesActivity, GoogleSignInAccount signInAccount) {
        this.gamesActivity = gamesActivity;
        this.signInAccount = signInAccount;
    }

    private boolean isLoggedIn(){
        return (gamesActivity != null && signInAccount != null);
    }


    public interface AchievementListCallback {

        void onSuccess(List<MCSAchievement> achievements);

        void onError(MCSocialException exception);
    }

    public interface ShowAchievementsCallback {

        void onError(MCSocialException exception);
    }


    public interface AchievementCallback {

        void onSuccess(String achievementId);

        void onError(String achievementId, MCSocialException exception);
    }

    // reload is passed straight to load. Each buffer entry is wrapped as an MCSAchievement in
    // buffer order, and both a null buffer and a failed task give onError with code -1 and the
    // same message.
    public void getList(boolean reload, final AchievementListCallback callback) {
        if (isLoggedIn()) {
            Games.getAchievementsClient(gamesActivity, signInAccount)
                    .load(reload)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                        @Override
                        public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                            if (task.isSuccessful()) {
                                AchievementBuffer buffer = task.getResult().get();
                                if (buffer != null) {
                                    List<MCSAchievement> achievements = new ArrayList<>(buffer.getCount());
                                    for (int i = 0; i < buffer.getCount(); i++) {
                                        achievements.add(new MCSAchievement(buffer.get(i)));
                                    }
                                    callback.onSuccess(achievements);
                                } else {
                                    callback.onError(new MCSocialException(-1, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0430\u0447\u0438\u0432\u043a\u0438"));
                                }
                            } else {
                                callback.onError(new MCSocialException(-1, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0430\u0447\u0438\u0432\u043a\u0438"));
                            }
                        }
                    });
        }
    }

    // Fetches the achievements screen intent; a failed fetch passes the task's own exception to
    // onError. On success the screen is started for result with request code 9003.
    public void showAll(final ShowAchievementsCallback callback) {
        if (isLoggedIn()) {
            Games.getAchievementsClient(gamesActivity, signInAccount)
                    .getAchievementsIntent()
                    .addOnCompleteListener(new OnCompleteListener<Intent>() {
                        @Override
                        public void onComplete(Task<Intent> task) {
                            if (!task.isSuccessful()) {
                                callback.onError(new MCSocialException(task.getException()));
                                return;
                            }
                            Intent intent = task.getResult();

                            MCSLifecycle.ActivityResultListener listener = new MCSLifecycle.ActivityResultListener() {
                                @Override
                                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                                    // The listener only removes itself when the 9003 result
                                    // arrives; the result data is ignored, and results with other
                                    // codes leave it registered.
                                    if(requestCode == 9003){
                                        MCSLifecycle.unregisterResultListener(this);
                                    }
                                }
                            };
                            MCSLifecycle.registerResultListener(listener);

                            // The listener is registered before the activity starts, so the result
                            // cannot arrive unheard; with no current activity it is removed again.
                            Activity activity = MCSLifecycle.currentActivity();
                            if(activity != null) {
                                activity.startActivityForResult(intent, 9003);
                            } else {
                                MCSLifecycle.unregisterResultListener(listener);
                            }
                        }
                    });
        }
    }

    // The login check is repeated in the String overload, so either entry point is guarded.
    public void unlock(final MCSAchievement achievement, final AchievementCallback callback){
        if (isLoggedIn()) {
            unlock(achievement.achievementId(), callback);
        }
    }

    public void unlock(final String achievementId, final AchievementCallback callback){
        if (isLoggedIn()) {
            // The unlock request is not awaited: onSuccess runs right after it is issued, whatever
            // the server later does.
            Games.getAchievementsClient(gamesActivity, signInAccount).unlock(achievementId);
            callback.onSuccess(achievementId);
        }
    }

    public void reveal(final MCSAchievement achievement, final AchievementCallback callback){
        if (isLoggedIn()) {
            reveal(achievement.achievementId(), callback);
        }
    }

    public void reveal(final String achievementId, final AchievementCallback callback){
        if (isLoggedIn()) {
            // Unlike unlock, the reveal result is awaited, and a failed task gives onError with
            // the achievement id and code -1.
            Games.getAchievementsClient(gamesActivity, signInAccount)
                    .revealImmediate(achievementId)
                    .addOnCompleteListener(new OnCompleteListener<Void>()  {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                callback.onSuccess(achievementId);
                            } else {
                                callback.onError(achievementId, new MCSocialException(-1, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0430\u0447\u0438\u0432\u043a\u0443 \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u0432\u0438\u0434\u0438\u043c\u043e\u0439 \u0434\u043b\u044f \u0438\u0433\u0440\u043e\u043a\u0430"));
                            }
                        }
                    });
        }
    }

    public void increment(final MCSAchievement achievement, int numsteps, final AchievementCallback callback){
        if (isLoggedIn()) {
            increment(achievement.achievementId(), numsteps, callback);
        }
    }

    public void increment(final String achievementId, int numsteps, final AchievementCallback callback){
        if (isLoggedIn()) {
            // Like unlock, this adds numsteps without waiting, and onSuccess runs right after the
            // call.
            Games.getAchievementsClient(gamesActivity, signInAccount).increment(achievementId, numsteps);
            callback.onSuccess(achievementId);
        }
    }

    public void setSteps(final MCSAchievement achievement, int numsteps, final AchievementCallback callback){
        if (isLoggedIn()) {
            setSteps(achievement.achievementId(), numsteps, callback);
        }
    }

    // Sets the achievement's step count to numsteps and awaits the task; a failure gives onError
    // with code -1.
    public void setSteps(final String achievementId, int numsteps, final AchievementCallback callback){
        if (isLoggedIn()) {
            Games.getAchievementsClient(gamesActivity, signInAccount)
                    .setStepsImmediate(achievementId, numsteps)
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            // The result only tells whether the steps unlocked the achievement, so
                            // a finished task is a success either way.
                            if (task.isSuccessful()) {
                                callback.onSuccess(achievementId);
                            } else {
                                callback.onError(achievementId, new MCSocialException(-1, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043c\u043d\u043e\u0433\u043e\u044d\u0442\u0430\u043f\u043d\u043e\u0439 \u0430\u0447\u0438\u0432\u043a\u0438"));
                            }
                        }
                    });
        }
    }

}
