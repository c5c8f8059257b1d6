package games.my.mrgs.didomi;

/** Hears that the user's consent status has changed (the notice or the preferences were answered). */
public interface MRGSDidomiListener {
    void onReceiveConsentStatus();
}
