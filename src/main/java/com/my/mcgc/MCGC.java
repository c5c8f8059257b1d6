/*
 * Static entry point holding the game id, secret, read-only flag and application context shared
 * across the package. One of the two init methods must run first. It stores these values, seeds
 * the achievement database from the bundled asset when it holds no rows, and logs the library
 * version. loadResources then refreshes achievement info from the server on a background thread
 * and reports the outcome on the main thread through a wrapper callback.
 */
package com.my.mcgc;

import android.content.Context;
import android.os.Handler;

public class MCGC {

    private static int mGameId;
    private static String mGameSecret;

    private static boolean mReadOnly;
    private static Context mAppContext;

    private MCGC() {
    }

    public static int gameId() {
        return mGameId;
    }

    public static String gameSecret() {
        return mGameSecret;
    }

    static Context appContext() {
        return mAppContext;
    }

    static void setAppContext(Context context) {
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // held in a static field.
        mAppContext = context.getApplicationContext();
    }

    static boolean isReadOnly() {
        return mReadOnly;
    }

    public static void initWithReadPermissions(int gameId, String gameSecret, Context appContext) {
        mReadOnly = true;
        init(gameId, gameSecret, appContext);
    }

    public static void initWithWritePermissions(int gameId, String gameSecret, Context appContext) {
        mReadOnly = false;
        init(gameId, gameSecret, appContext);
    }

    private static void init(int gameId, String gameSecret, Context appContext) {
        mGameId = gameId;
        mGameSecret = gameSecret;
        mAppContext = appContext.getApplicationContext();
        // Seeding runs only when the table is empty, so the asset never overwrites a list already
        // stored from an earlier run.
        if (!MCGCDatabaseHelper.hasAchievementInfoList()) {
            MCGCAchievementInfo.loadFromResources();
        }

        MCGCLog.info(String.format("MCGC initialized successfully. VERSION: %s; BUILD: %s",
                MCGCVersion.LIB_VERSION,
                MCGCVersion.LIB_BUILD));
    }

    /**
     * Requires init to have run first, because the helper's constructor reads MCGC.appContext() to
     * get the main looper.
     */
    public static void loadResources(final ResourcesLoadedCallback callback) {
        final ResourcesLoadedCallbackUiHelper callbackUi = new ResourcesLoadedCallbackUiHelper(callback);
        MCGCThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    MCGCAchievementInfo.loadFromServerSync();
                    // A null error means success; only MCGCException is caught and forwarded.
                    callbackUi.onLoaded(null);
                } catch (MCGCException e) {
                    callbackUi.onLoaded(e);
                }
            }
        });
    }

    public interface ResourcesLoadedCallback {
        void onLoaded(MCGCException error);
    }

    private static class ResourcesLoadedCallbackUiHelper implements ResourcesLoadedCallback {
        private final ResourcesLoadedCallback mCallback;
        private final Handler mMainHandler;

        ResourcesLoadedCallbackUiHelper(ResourcesLoadedCallback callback) {
            mCallback = callback;
            // Posting to the main looper guarantees the user callback runs on the main thread,
            // whichever thread calls onLoaded.
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onLoaded(final MCGCException ex) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLoaded(ex);
                }
            });
        }
    }
}
