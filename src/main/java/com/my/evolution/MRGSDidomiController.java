/*
 * Wraps the MRGSDidomi singleton for one consent flow. onCreate stores the activity and two
 * callbacks, registers the event listener and this object, and then runs setup. When the SDK is
 * ready, the listener calls onReady, which runs the ready callback. showNotice either displays the
 * notice or, when none is needed, runs the consent callback directly; otherwise
 * onReceiveConsentStatus runs it later. The consent callback is cleared after its first run, so it
 * fires at most once per controller.
 */
package com.my.evolution;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGService;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.didomi.MRGSDidomiListener;

import io.didomi.sdk.DidomiInitializeParameters;

public class MRGSDidomiController implements MRGSDidomiListener {
    static private final String tag = "[MrgsDidomi]";
    private Runnable onReadyCallback;
    private Runnable onConsentAcquired;

    private final DidomiInitializeParameters settings;
    private MRGSDidomEventListener listener;
    private Activity fragmentActivity;

    /**
     * Returns true when consent is not required; otherwise the agreement, advertising and
     * personalized advertising must all be accepted.
     */
    static public boolean getConsentStatus() {
        boolean isConsentRequired = MRGSDidomi.getInstance().isConsentRequired();
        if(!isConsentRequired)
            return true;

        return MRGSDidomi.getInstance().hasAcceptedAgreement() && MRGSDidomi.getInstance().hasAcceptedAdvertising() && MRGSDidomi.getInstance().hasAcceptedPersonalizedAdvertising();
    }

    static public boolean isAdsPreferencesEnabled() {
        return MRGSDidomi.getInstance().isConsentRequired();
    }

    public MRGSDidomiController() {
        // These parameters are built once per controller and passed to setup in onCreate.
        this.settings = new DidomiInitializeParameters("YOUR_DIDOMI_API_KEY", null, null, null, false, null, "YOUR_DIDOMI_NOTICE_ID");
        listener = new MRGSDidomEventListener();
    }

    public void onCreate(Context context, Activity activity, Runnable onReady, Runnable onBecomeConsented)
    {
        this.fragmentActivity = activity;
        this.onReadyCallback = onReady;
        this.onConsentAcquired = onBecomeConsented;

        listener.onCreate(this);

        MRGSDidomi.getInstance().addEventListener(listener);
        MRGSDidomi.getInstance().setOnDidomiListener(this);

        MRGSDidomi.getInstance().setup(context, settings);
    }

    public void onReady()
    {
        if(this.onReadyCallback != null )
            this.onReadyCallback.run();
    }

    public void showNotice()
    {
        // The notice appears only when consent is required and the agreement is not yet accepted;
        // the consent callback then waits for onReceiveConsentStatus.
        if(MRGSDidomi.getInstance().isConsentRequired() &&!MRGSDidomi.getInstance().hasAcceptedAgreement())
            MRGSDidomi.getInstance().showNotice(fragmentActivity);
        else if(onConsentAcquired != null)
        {
            onConsentAcquired.run();
            onConsentAcquired = null;
        }
    }

    static public void showPreferences()
    {
        // Uses MRGService's current activity and does nothing when there is none.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if(activity != null)
            MRGSDidomi.getInstance().showPreferences(activity);
    }


    @Override
    public void onReceiveConsentStatus() {
        // The status is logged, but the callback runs whether or not consent was granted.
        Log("Consent acquired " + getConsentStatus());
        if(onConsentAcquired != null) {
            onConsentAcquired.run();
            onConsentAcquired = null;
        }
    }

    static public void Log(String msg) {
        Log.d(tag, msg);
    }
}
