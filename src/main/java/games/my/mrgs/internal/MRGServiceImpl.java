/*
 * A single instance serves as the MRGS service. start checks the app id and secret, then registers
 * for the app's activity lifecycle callbacks and records the app credentials. After that it
 * creates, by reflection, each module class named in MRGSModules that is present, wiring each one
 * to remote config and integration checks as its type allows. The lifecycle callbacks keep the
 * current activity and a count of started activities. When that count drops to zero, and at the
 * end of start, MRGSTransferManager's queue is flushed.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MRGS service: starts once, creates the modules of MRGSModules that the build holds, and
 * follows the app's activities (the current one, and whether one is visible).
 */
public final class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {
    private static final MRGServiceImpl INSTANCE = new MRGServiceImpl();
    /**
     * Volatile so that a context set on one thread is seen by callers on other threads.
     */
    private static volatile Context appContext;

    private final List<MRGSModule> modules = new ArrayList<>();
    private volatile boolean initialized;
    /**
     * A weak reference, so holding the current activity never keeps a destroyed one in memory.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Activities started but not yet stopped; isAppActive reads it.
     */
    private int startedActivities;
    /**
     * The Application whose callbacks were registered; start compares it to tell a repeated call
     * from a new application.
     */
    private Application followedApplication;

    private MRGServiceImpl() {
    }

    public static MRGServiceImpl getInstance() {
        return INSTANCE;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** Keeps the application context, for parts that run before MRGService.service. */
    public static void setAppContext(Context context) {
        // A null context leaves any earlier value as it is.
        if (context != null) {
            Context app = context.getApplicationContext();
            // Falls back to the given context when getApplicationContext returns null.
            appContext = app != null ? app : context;
        }
    }

    /**
     * Starts the service; a second call in the same application is ignored (a new Application
     * object, as each Robolectric test makes, starts it afresh).
     */
    public synchronized void start(Context context, MRGServiceParams params, MRGSModuleParams... modulesParams) {
        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(params, "MRGServiceParams cannot be null.");
        // Checked before any state changes, so a rejected call leaves an earlier start intact.
        if (MRGSStringUtils.isEmpty(params.getAppId()) || MRGSStringUtils.isEmpty(params.getAppSecret())) {
            throw new IllegalArgumentException("MRGService needs an app id and a secret.");
        }
        setAppContext(context);
        // appContext was just set from this call's context, so a different Application object here
        // restarts the service.
        if (initialized && appContext == followedApplication) {
            MRGSLog.d("MRGService is already initialized");
            return;
        }
        // On a restart the earlier modules are dropped and the count starts at zero again.
        modules.clear();
        startedActivities = 0;
        // An Activity passed in counts as current until lifecycle callbacks report another.
        currentActivity = new WeakReference<>(context instanceof Activity ? (Activity) context : null);
        if (appContext instanceof Application) {
            followedApplication = (Application) appContext;
            // Callbacks come only for events after this point, so an activity already started is
            // not counted; Math.max in onActivityStopped keeps the count from going below zero
            // when it stops.
            followedApplication.registerActivityLifecycleCallbacks(this);
        }
        MRGSApplication.getInstance().setApplication(params.getAppId(), params.getAppSecret());
        // Set before modules start and before the flush below, since MRGSTransferManager.flush
        // sends nothing until isInitialized is true.
        initialized = true;
        MRGSLog.d("MRGService started for app " + params.getAppId() + " on " + getHost().getMRGSHost());

        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> typed = new HashMap<>();
        for (MRGSModuleParams moduleParams : modulesParams) {
            // Keyed by exact runtime class; two params objects of the same class keep only the
            // last one.
            typed.put(moduleParams.getClass(), moduleParams);
        }
        List<String> classNames = new ArrayList<>();
        // The order of the MRGSModules constants is the order in which modules are created and
        // started.
        for (MRGSModules module : MRGSModules.values()) {
            classNames.add(module.className);
        }
        // Modules get an empty map of unknown params here.
        modules.addAll(createModules(classNames, params, typed, new HashMap<>()));
        // Requested after the modules have been added as config listeners.
        MRGSRemoteConfig.getInstance().requestConfig();
        if (params.isDebuggable()) {
            MRGSIntegrationCheck.check();
        }
        // Sends requests queued before the service started.
        MRGSTransferManager.flush();
    }

    /** Creates and starts each module class present in the build, in order; others are skipped. */
    List<MRGSModule> createModules(List<String> classNames, MRGServiceParams params,
                                   Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> typed,
                                   Map<String, JSONObject> unknownParams) {
        List<MRGSModule> started = new ArrayList<>();
        for (String className : classNames) {
            if (!MRGSReflection.isClassExists(className)) {
                continue;
            }
            try {
                // createDeclaredInstance lets a module keep a non-public no-argument constructor.
                MRGSModule module = (MRGSModule) MRGSReflection.createDeclaredInstance(className).getOriginalInstance();
                // init returning false leaves the module out, with no listener or interceptor
                // added.
                if (!module.init(this, params, Collections.unmodifiableMap(typed), Collections.unmodifiableMap(unknownParams))) {
                    MRGSLog.d("MRGS module " + module.getName() + " is not set up");
                    continue;
                }
                if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                    MRGSRemoteConfig.getInstance().addListener((MRGSRemoteConfig.OnUpdateConfigListener) module);
                }
                if (module instanceof OnIntegrationInterceptor) {
                    MRGSIntegrationCheck.addInterceptor((OnIntegrationInterceptor) module);
                }
                started.add(module);
                MRGSLog.d("MRGS module " + module.getName() + " " + module.getVersionString() + " started");
            } catch (Throwable t) {
                MRGSLog.error("MRGS module " + className + " failed to start", t);
            }
        }
        return started;
    }

    List<MRGSModule> getModules() {
        // The live list, not a copy.
        return modules;
    }

    /** The MRGS server, as the mrgs.host setting names it now. */
    public MRGSHost getHost() {
        // Reads the setting on each call, so a changed mrgs.host takes effect for the next
        // request.
        return MRGSHost.fromSettings();
    }

    /** The AppsFlyer id when the AppsFlyer SDK is in the build, else null. */
    public String getAppsFlyerId() {
        String lib = "com.appsflyer.AppsFlyerLib";
        if (!MRGSReflection.isClassExists(lib) || appContext == null) {
            return null;
        }
        try {
            // Calls AppsFlyerLib.getInstance(), then getAppsFlyerUID(Context) on the object it
            // returns.
            Object instance = MRGSReflection.invokeStaticMethodWithResult(lib, "getInstance");
            return (String) MRGSReflection.invokeDynamicMethod(instance, "getAppsFlyerUID", new Class<?>[]{Context.class}, appContext);
        } catch (RuntimeException e) {
            MRGSLog.error("AppsFlyer id not read", e);
            return null;
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public boolean isAppActive() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Created, started and resumed each make their activity the current one, so the latest
        // lifecycle event decides.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        // The last visible activity stopping means the app went to the background, so queued
        // requests are sent now.
        if (startedActivities == 0) {
            MRGSTransferManager.flush();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the current one; another activity's
        // destruction leaves it in place.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
