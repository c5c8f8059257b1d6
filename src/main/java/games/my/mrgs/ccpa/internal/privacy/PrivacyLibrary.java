package games.my.mrgs.ccpa.internal.privacy;

/** One ad or analytics SDK's privacy setter: whether the SDK is in the app, and the opt-in or opt-out. */
public interface PrivacyLibrary {
    boolean isLibraryExists();

    void allowShareData();

    void preventShareData();
}
