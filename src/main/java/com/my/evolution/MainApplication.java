/*
 * Application subclass that keeps a static reference to itself and an app-wide splash-screen flag,
 * and sets AppResources.context on creation. initMRGS chooses MRGS credentials from the platform
 * that AppUtility reports. It then initializes Firebase and MRGService with the given activity,
 * registers the passed delegates on the notification, billing and showcase singletons, and
 * initializes MCGC.
 */
package com.my.evolution;

import android.app.Activity;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.my.AppResources;
import com.my.mcgc.MCGC;

import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.showcase.MRGSShowcase;

import global.utility.AppUtility;

public class MainApplication extends MultiDexApplication {

    /**
     * Set in onCreate, so instance() returns null before the application has been created.
     */
    private static MainApplication _instance;
    private MRGService _service = null;
    private boolean mShowSplashScreen = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AppResources.context = this;
        _instance = this;
    }

    public static MainApplication instance() {
        return _instance;
    }

    public boolean isShowSplashScreen() {
        return mShowSplashScreen;
    }

    public void setShowSplashScreen(boolean show) {
        mShowSplashScreen = show;
    }

    public void initMRGS(Activity activity, MRGSServerData.MRGSServerDataDelegate server_delegate, MRGSBillingDelegate billing_delegate, MRGSPushNotificationHandler.MRGSPushNotificationDelegate push_delegate, MRGSShowcase.OnNewContentListener content_listener) {
        String service_id;
        String service_key;
        String platform = AppUtility.getPlatform(getApplicationContext());
        // Any platform other than amazon or samsung uses the default credentials.
        if (platform.equals("amazon")) {
            service_id = "YOUR_MRGS_APP_ID_AMAZON";
            service_key = "YOUR_MRGS_SECRET_AMAZON";
        } else if (platform.equals("samsung")) {
            service_id = "YOUR_MRGS_APP_ID_SAMSUNG";
            service_key = "YOUR_MRGS_SECRET_SAMSUNG";
        } else {
            service_id = "YOUR_MRGS_APP_ID";
            service_key = "YOUR_MRGS_SECRET";
        }

        // firebase
        FirebaseApp.initializeApp(activity);

        // mrgs
        MRGService.service(activity, service_id, service_key, server_delegate);
        _service = MRGService.getInstance();

        // Delegates are registered only after MRGService.service has run with the activity.
        MRGSNotificationCenter.getInstance().setLocalDelegate(push_delegate);
        MRGSBilling.getInstance().setDelegate(billing_delegate);
        MRGSShowcase.getInstance().setNewContentListener(content_listener);

        //mcgc
        MCGC.initWithWritePermissions(5, "YOUR_MCGC_SECRET", getApplicationContext());
    }
}
