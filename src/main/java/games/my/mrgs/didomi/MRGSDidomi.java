/*
 * Wraps the Didomi singleton behind one MRGSDidomi object, so callers query consent without
 * touching the SDK directly. The first setup call registers a Didomi event listener that forwards
 * each consent change to whichever MRGSDidomiListener is set at that moment, and every setup call
 * then initialises Didomi with the application context. Each of the four consent queries returns
 * false while Didomi is not ready.
 */
package games.my.mrgs.didomi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;

/**
 * The Didomi consent SDK for MRGS: setup, the notice and preferences, and the user's choices
 * (answered at all, advertising, personalised advertising). The listener hears each change.
 */
public final class MRGSDidomi {
    private static final MRGSDidomi INSTANCE = new MRGSDidomi();
    /**
     * Didomi purpose ids checked by the two advertising queries.
     */
    private static final String PURPOSE_ADVERTISING = "select_basic_ads";
    private static final String PURPOSE_PERSONALIZED_ADVERTISING = "select_personalized_ads";

    /**
     * Volatile so a listener set on one thread is seen by the forwarder when it runs on another;
     * while null, changes are dropped.
     */
    private volatile MRGSDidomiListener listener;
    /**
     * Keeps repeated setup calls from adding a second forwarder, which would report each change
     * twice.
     */
    private boolean forwarding;

    private MRGSDidomi() {
    }

    public static MRGSDidomi getInstance() {
        return INSTANCE;
    }

    public void setup(Context context, DidomiInitializeParameters parameters) {
        if (!forwarding) {
            forwarding = true;
            Didomi.getInstance().addEventListener(new EventListener() {
                @Override
                public void consentChanged(ConsentChangedEvent event) {
                    // Read once into a local so a listener cleared between the null check and the
                    // call cannot cause a NullPointerException.
                    MRGSDidomiListener current = listener;
                    if (current != null) {
                        current.onReceiveConsentStatus();
                    }
                }
            });
        }
        // Didomi is initialised against the Application, so the application context is cast to it;
        // this runs on every setup call, not only the first.
        Didomi.getInstance().initialize((Application) context.getApplicationContext(), parameters);
    }

    public void addEventListener(EventListener eventListener) {
        Didomi.getInstance().addEventListener(eventListener);
    }

    public void setOnDidomiListener(MRGSDidomiListener listener) {
        this.listener = listener;
    }

    /** False until Didomi is ready. */
    public boolean isConsentRequired() {
        return Didomi.getInstance().isReady() && Didomi.getInstance().isConsentRequired();
    }

    /** The user has answered the consent notice (or none is needed). */
    public boolean hasAcceptedAgreement() {
        // Readiness is checked first so a call before initialisation returns false instead of
        // asking the SDK.
        return Didomi.getInstance().isReady() && !Didomi.getInstance().shouldConsentBeCollected();
    }

    public boolean hasAcceptedAdvertising() {
        return isAccepted(PURPOSE_ADVERTISING);
    }

    public boolean hasAcceptedPersonalizedAdvertising() {
        return isAccepted(PURPOSE_PERSONALIZED_ADVERTISING);
    }

    public void showNotice(Activity activity) {
        Didomi.getInstance().showNotice(activity);
    }

    public void showPreferences(Activity activity) {
        Didomi.getInstance().showPreferences(activity);
    }

    private static boolean isAccepted(String purpose) {
        // Boolean.TRUE.equals counts only a true status, so a null or false status both give
        // false.
        return Didomi.getInstance().isReady()
                && Boolean.TRUE.equals(Didomi.getInstance().getUserConsentStatusForPurpose(purpose));
    }
}
