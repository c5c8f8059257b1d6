/*
 * Receives Didomi SDK events for a MRGSDidomiController. The ready event calls the controller's
 * onReady, and every other event is only logged through the controller's static Log. The
 * controller has to be attached with onCreate before the ready event arrives, or that event
 * reaches no callback.
 */
package com.my.evolution;

import androidx.annotation.NonNull;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;

public class MRGSDidomEventListener extends EventListener {

    /**
     * Null until onCreate runs, which is why ready checks it.
     */
    private MRGSDidomiController controller;

    public void onCreate(MRGSDidomiController controller)
    {
        this.controller = controller;
    }

    @Override
    public void ready(@NonNull ReadyEvent readyEvent) {
        MRGSDidomiController.Log("#OnReady was called.");
        if(controller != null)
            controller.onReady();
    }

    @Override
    public void error(@NonNull ErrorEvent errorEvent) {
        // Errors are only logged, and the controller is not told about them.
        MRGSDidomiController.Log("#OnError was called: " + errorEvent.getErrorMessage());
    }

    @Override
    public void showNotice(@NonNull ShowNoticeEvent showNoticeEvent) {
        MRGSDidomiController.Log("#OnShowNotice was called.");
    }

    @Override
    public void hideNotice(@NonNull HideNoticeEvent hideNoticeEvent) {
        MRGSDidomiController.Log("#OnHideNotice was called.");
    }

    @Override
    public void showPreferences(@NonNull ShowPreferencesEvent showPreferencesEvent) {
        MRGSDidomiController.Log("#OnShowPreferences was called.");
    }

    @Override
    public void hidePreferences(@NonNull HidePreferencesEvent hidePreferencesEvent) {
        MRGSDidomiController.Log("#OnHidePreferences was called.");
    }

    @Override
    public void consentChanged(@NonNull ConsentChangedEvent consentChangedEvent) {
        MRGSDidomiController.Log("#ConsentChanged was called.");
    }
}
