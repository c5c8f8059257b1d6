// Stand-in for the Didomi consent SDK (io.didomi.sdk; its consent service can't be reached here).
// Consent is asked once: the notice (a plain dialog) offers Agree, Disagree and Preferences, and the
// user's choice for each purpose is kept in the "didomi" preferences. Events reach the listeners on
// the main thread.
package io.didomi.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A single shared instance is ready only once initialize has opened the "didomi" preferences, and
 * each query or dialog throws IllegalStateException until then. The two dialogs then write a
 * choice for every purpose in one go and tell the listeners.
 */
public class Didomi {
    /** The purposes the notice asks for. */
    public static final String[] PURPOSES = {"select_basic_ads", "select_personalized_ads"};
    private static final String[] PURPOSE_NAMES = {"Advertising", "Personalised advertising"};
    private static final Didomi INSTANCE = new Didomi();

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;

    public static Didomi getInstance() {
        return INSTANCE;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** Loads the kept choices; ready follows (or an error for a missing api key). */
    public void initialize(Application application, DidomiInitializeParameters parameters) {
        if (parameters == null || parameters.apiKey == null || parameters.apiKey.isEmpty()) {
            main.post(() -> {
                for (EventListener listener : listeners) listener.error(new ErrorEvent("Didomi needs an api key"));
            });
            return;
        }
        prefs = application.getSharedPreferences("didomi", Application.MODE_PRIVATE);
        main.post(() -> {
            for (EventListener listener : listeners) listener.ready(new ReadyEvent());
        });
    }

    public boolean isReady() {
        return prefs != null;
    }

    /**
     * This stub always returns true, whereas the real SDK answers by whether a regulation such as
     * GDPR applies to the user.
     */
    public boolean isConsentRequired() {
        checkReady();
        return true;
    }

    /** Consent is required and the user hasn't chosen yet. */
    public boolean shouldConsentBeCollected() {
        checkReady();
        // Only the first purpose's key is checked, since save writes every purpose together.
        return !prefs.contains(PURPOSES[0]);
    }

    /** The user's choice for the purpose, or null before one. */
    public Boolean getUserConsentStatusForPurpose(String purposeId) {
        checkReady();
        return prefs.contains(purposeId) ? prefs.getBoolean(purposeId, false) : null;
    }

    public void showNotice(Activity activity) {
        checkReady();
        fire(l -> l.showNotice(new ShowNoticeEvent()));
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("We and our partners use your data to show you advertising. You can agree, disagree or choose per purpose.")
                .setCancelable(false)
                .setPositiveButton("Agree", (dialog, which) -> noticeAnswered(new boolean[]{true, true}))
                .setNegativeButton("Disagree", (dialog, which) -> noticeAnswered(new boolean[]{false, false}))
                .setNeutralButton("Preferences", (dialog, which) -> {
                    fire(l -> l.hideNotice(new HideNoticeEvent()));
                    showPreferences(activity);
                })
                .show();
    }

    public void showPreferences(Activity activity) {
        checkReady();
        boolean[] checked = new boolean[PURPOSES.length];
        for (int i = 0; i < PURPOSES.length; i++) {
            checked[i] = Boolean.TRUE.equals(getUserConsentStatusForPurpose(PURPOSES[i]));
        }
        fire(l -> l.showPreferences(new ShowPreferencesEvent()));
        new AlertDialog.Builder(activity)
                .setTitle("Privacy preferences")
                .setCancelable(false)
                .setMultiChoiceItems(PURPOSE_NAMES, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Save", (dialog, which) -> {
                    save(checked);
                    fire(l -> l.hidePreferences(new HidePreferencesEvent()));
                    fire(l -> l.consentChanged(new ConsentChangedEvent()));
                })
                .show();
    }

    private void noticeAnswered(boolean[] choices) {
        save(choices);
        fire(l -> l.hideNotice(new HideNoticeEvent()));
        fire(l -> l.consentChanged(new ConsentChangedEvent()));
    }

    private void save(boolean[] choices) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < PURPOSES.length; i++) {
            editor.putBoolean(PURPOSES[i], choices[i]);
        }
        editor.apply();
    }

    private void fire(Event event) {
        for (EventListener listener : listeners) event.send(listener);
    }

    private void checkReady() {
        if (prefs == null) {
            throw new IllegalStateException("Didomi is not ready");
        }
    }

    private interface Event {
        void send(EventListener listener);
    }
}
