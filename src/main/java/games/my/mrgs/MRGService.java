package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGServiceImpl;

/**
 * The MRGS service: service(...) starts it once per process, with the app's MRGS id and secret;
 * it creates and starts each MRGS module present in the build (see internal.MRGSModules) and
 * follows the app's activities.
 */
public abstract class MRGService {

    /** The service; never null, but not initialized until service(...) has run. */
    public static MRGService getInstance() {
        return MRGServiceImpl.getInstance();
    }

    /** The application context, once service(...) or MRGServiceImpl.setAppContext has run. */
    public static Context getAppContext() {
        return MRGServiceImpl.getAppContext();
    }

    /** Starts MRGS for the Android platform; the server data delegate gets the server's data. */
    public static void service(Activity activity, String appId, String appSecret,
                               MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        MRGSServerData.getInstance().setDelegate(serverDataDelegate);
        service(activity, MRGServiceParams.init(appId, appSecret, MRGSPlatform.ANDROID));
    }

    /** Starts MRGS with its params and the params of its modules. */
    public static void service(Context context, MRGServiceParams params, MRGSModuleParams... modulesParams) {
        MRGServiceImpl.getInstance().start(context, params, modulesParams);
    }

    public abstract boolean isInitialized();

    /** The activity on top (the last one resumed that still lives), or null. */
    public abstract Activity getCurrentActivity();

    /** Whether one of the app's activities is visible. */
    public abstract boolean isAppActive();
}
