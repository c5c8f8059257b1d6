/*
 * Runs the "mygames" sign-in. login opens the login page and, on success, saves the token in
 * storage. getAccessToken reads that token and refreshes it through RefreshTokenRequest once it
 * has expired. getCurrentUser chains getAccessToken into UserRequest. isLoggedIn and logout work
 * on the same storage, and the three volatile flags steer how the next login page opens.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AvatarLoader;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Collections;
import java.util.List;

/**
 * MyGames sign-in: the login page in a Custom Tab (or in a WebView when no browser can show one,
 * or the brand is hidden), the session kept in AccessTokenStorage and refreshed when it expires,
 * the user and the avatar from the MRGS server. Callbacks come on the main thread.
 */
public final class MyGamesImpl extends MRGSMyGames {
    /**
     * The storage key for the token, as well as the social id that MyGamesWrapper reports.
     */
    static final String SOCIAL_ID = "mygames";

    private final String appId;
    private final MRGSMyGamesAuthParams params;
    /**
     * Created from the key passed to the constructor. It is the only place this class keeps the
     * token between calls.
     */
    private final AccessTokenStorage storage;
    /**
     * Volatile because the setters may run on any thread while login reads the flags.
     */
    private volatile boolean hideBrandOccurrences;
    private volatile boolean localisationEnabled;
    /**
     * True from logout until the next successful login.
     */
    private volatile boolean ignoreCachedSession;

    public MyGamesImpl(String appId, String key, MRGSMyGamesAuthParams params) {
        this.appId = appId;
        this.params = params;
        this.storage = AccessTokenStorage.createMyGamesStorage(key);
        // Records in the integration diagnostics that this sign-in was set up.
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).myGamesInitialized();
    }

    void setLocalisationEnabled(boolean enabled) {
        localisationEnabled = enabled;
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        hideBrandOccurrences = hide;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return hideBrandOccurrences;
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        return ignoreCachedSession;
    }

    @Override
    public String getSocialId() {
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        // The current activity may be null; the four-argument login turns that into an error.
        login(MRGService.getInstance().getCurrentActivity(), callback);
    }

    @Override
    public void login(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        // The permissions are dropped.
        login(callback);
    }

    @Override
    public void login(@NonNull Activity mainActivity, @NonNull MRGSLoginCallback callback) {
        login(mainActivity, Collections.emptyList(), callback);
    }

    /** MyGames has no permissions to ask for: they are ignored. */
    @Override
    public void login(@NonNull Activity mainActivity, @NonNull List<String> permissions, @NonNull final MRGSLoginCallback callback) {
        if (mainActivity == null) {
            callback.onError(AuthErrors.apiError("No activity to show the MyGames login on"));
            return;
        }
        // Saves the token and clears ignoreCachedSession before the caller hears of success.
        // Because of this order, a getAccessToken or isLoggedIn made from inside the caller's
        // onSuccess already sees the new session. Errors pass through unchanged.
        final MRGSLoginCallback keeping = new MRGSLoginCallback() {
            @Override
            public void onSuccess(@NonNull MRGSCredentials credentials) {
                storage.save(credentials.getAccessToken());
                ignoreCachedSession = false;
                callback.onSuccess(credentials);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        };
        // null means that no language is sent to the login page.
        final String locale = localisationEnabled ? MRGSDevice.getInstance().getLanguage() : null;
        // only the WebView can hide the brand
        final String browser = hideBrandOccurrences ? null : CustomTabsUtils.getPackage(mainActivity);
        // browser is null either when the brand is hidden or when CustomTabsUtils finds no package
        // that can show the page; both cases use the WebView. For example, hide=false plus a
        // capable browser goes to loginInChromeTabs.
        if (browser == null) {
            MyGamesLoginController.loginInWebView(mainActivity, params.getClientId(), appId, locale,
                    hideBrandOccurrences, false, null, Collections.emptyList(), keeping);
        } else {
            MyGamesLoginController.loginInChromeTabs(mainActivity, params.getClientId(), appId, locale,
                    false, null, Collections.emptyList(), browser, keeping);
        }
    }

    @Override
    public void logout() {
        // Only the local token is cleared, with no server call. The flag makes the next login page
        // ignore the session already open on the account site.
        storage.clear();
        ignoreCachedSession = true;
    }

    @Override
    public boolean isLoggedIn() {
        // Checks only that a token is stored, even an expired one. The callback form below also
        // refreshes an expired token.
        return storage.readToken(SOCIAL_ID) != null;
    }

    @Override
    public void isLoggedIn(@NonNull final BiConsumer<Boolean, MRGSError> callback) {
        if (!isLoggedIn()) {
            // Posted to the UI thread so that this path answers on the same thread as the refresh
            // path.
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(false, null));
            return;
        }
        getAccessToken((token, error) -> callback.accept(token != null, error));
    }

    /** The kept token; an expired one is refreshed first. */
    @Override
    public void getAccessToken(@NonNull final BiConsumer<MRGSAccessToken, MRGSError> callback) {
        final MRGSAccessToken token = storage.readToken(SOCIAL_ID);
        if (token == null) {
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(null, AuthErrors.apiError("MyGames user is not logged in")));
        } else if (token.getExpirationDate() > MRGS.timeUnix()) {
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(token, null));
        } else {
            // The stored token secret is sent as the refresh credential. On success the new token
            // replaces the stored one. On error the stored token stays, so the next call tries the
            // refresh again.
            new RefreshTokenRequest(appId, token.getTokenSecret(), accountHost(), false).getToken(new MRGSLoginCallback() {
                @Override
                public void onSuccess(@NonNull MRGSCredentials credentials) {
                    storage.save(credentials.getAccessToken());
                    MRGSThreadUtil.runOnUiThread(() -> callback.accept(credentials.getAccessToken(), null));
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.accept(null, error));
                }
            });
        }
    }

    @Override
    public void getCurrentUser(@NonNull final UserCallback callback) {
        // The error from getAccessToken already arrives on the UI thread, so it is passed on
        // directly.
        getAccessToken((token, error) -> {
            if (token == null) {
                callback.onError(error);
                return;
            }
            // Asks for the user with the access token, which may have just been refreshed.
            new UserRequest(appId, token.getAccessToken(), accountHost(), false).getUser(new UserCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser user) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(user));
                }

                @Override
                public void onError(@NonNull MRGSError e) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(e));
                }
            });
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        // A size of 0x0 means the avatar keeps its own size.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        // A user with a null or empty avatar URL gets the "no avatar" error at once.
        AvatarLoader.load(user.getAvatarUrl(), width, height, callback);
    }

    /** MyGames tells of no logout made elsewhere. */
    @Override
    public void setOnExternalLogoutListener(@NonNull OnExternalLogoutListener listener) {
    }

    /** The account site, which the MRGS server asks for the token and the user. */
    private static String accountHost() {
        // The cast holds because MRGSMyGames.getInstance always returns the MyGamesWrapper from
        // its holder. Only the host name is taken from the wrapper's OAuth URL.
        return Uri.parse(((MyGamesWrapper) MRGSMyGames.getInstance()).getHost()).getHost();
    }
}
