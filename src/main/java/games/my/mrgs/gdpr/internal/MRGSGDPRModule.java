/*
 * Connects the GDPR part to the app's activity lifecycle. init hands over the app id and secret
 * and listens for activity callbacks on the application context. The one-time app start runs in
 * init when an activity is already current, and otherwise with the first started activity. A start
 * runs each time the started-activity count rises from zero.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;

import org.json.JSONObject;

import java.util.Map;

/**
 * The GDPR module: sets the GDPR part up with the app's MRGS id and secret, runs its app start
 * (unsent events, the CCPA region) with the first activity, and its start (a compliance refresh)
 * each time the app comes to the foreground.
 */
public final class MRGSGDPRModule implements MRGSModule, Application.ActivityLifecycleCallbacks {
    /**
     * The cast makes setup, onAppStart and onStart reachable; any other MRGSGDPR implementation
     * makes creating the module throw ClassCastException.
     */
    private final GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
    /**
     * Set once the app start has run, so onAppStart runs at most once per module.
     */
    private boolean appStarted;
    /**
     * Activities between start and stop; 0 means none is visible.
     */
    private int startedActivities;

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams mrgsServiceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        Map<String, JSONObject> unknownParams) {
        Context context = MRGService.getAppContext();
        gdpr.setup(context, mrgsServiceParams.getAppId(), mrgsServiceParams.getAppSecret());
        // Callbacks can only be registered on an Application; with another context only the app
        // start in init can run.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
        Activity activity = mrgService.getCurrentActivity();
        if (activity != null) {
            appStarted = true;
            gdpr.onAppStart(activity);
        }
        return true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!appStarted) {
            appStarted = true;
            gdpr.onAppStart(activity);
        }
        // The post-increment tests the old count: 0 to 1 (first activity, or back from background)
        // calls onStart; 1 to 2 does not.
        if (startedActivities++ == 0) {
            gdpr.onStart(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped so a stop without a counted start cannot drive the count negative and delay the
        // next onStart.
        startedActivities = Math.max(0, startedActivities - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public String getName() {
        return MRGSModules.GDPR.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.19.1";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11412);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }
}
