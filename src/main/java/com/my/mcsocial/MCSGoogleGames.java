/*
 * Connects Google Play Games sign-in to the MCSocial interface. ExternalSDK reads ClientId and
 * RequestToken from the XML config into static fields, and every sign-in client built later uses
 * them to request either an ID token or a server auth code. login tries a silent sign-in first and
 * falls back to the interactive sign-in screen, whose result comes back through an MCSLifecycle
 * listener. An activity must be attached first: sign-in, isLoggedIn, the user lookup and the
 * leaderboards and achievements wrappers all depend on it and on the account that isLoggedIn
 * refreshes.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Google Play Games interface
 */

@SuppressWarnings( { "WeakerAccess", "unused" })
public class MCSGoogleGames extends MCSocial {
    // Set only by ExternalSDK.readSettings and read each time getSignInClient builds options, so
    // settings that change after a login affect only later sign-ins.
    private static String APP_ID;
    private static boolean REQUEST_TOKEN;

    // The sign-in intent is started with this request code, and the result listener in
    // internalLogin only reacts to results that carry it.
    private static int RC_SIGN_IN = 9001;

    private static MCSGoogleGames mInstance;
    // Lazily created shared instance; synchronized so that concurrent first calls still create
    // only one.
    public static synchronized MCSGoogleGames instance() {
        if (mInstance == null) mInstance = new MCSGoogleGames();
        return mInstance;
    }

    private Activity mGameActivity;
    private MCSUiThreadHelper mUiThread;

    // The activity is required by getSignInClient, isLoggedIn and the Games clients. The UI helper
    // made here is what the async methods use to deliver their results.
    public void attachGameActivity(Activity activity) {
        mGameActivity = activity;
        mUiThread = new MCSUiThreadHelper(activity, this);
    }

    // After detaching, isLoggedIn returns false and login reports "No Activity attached" through
    // onError.
    public void detachGameActivity() {
        mGameActivity = null;
        mUiThread = null;
    }

    @Override
    public int socialId() {
        return 7;
    }


    /**
     * Error code for 'user is not logged in' case
     */
    public static int USER_NOT_LOGGED_IN = -1;

    // Cached auth info: filled by silentLogin and getAuthInfo, and cleared by internalLogin and by
    // a completed logout.
    private MCSAuthInfo mAuthInfo;

    @Override
    public MCSAuthInfo getAuthInfo() {
        // Returns the cached value first. Otherwise it builds one from the freshly refreshed
        // account, using the ID token when RequestToken is true and the server auth code when it
        // is false, caches it, and returns it. The result is null when no one is logged in.
        if(mAuthInfo != null) return mAuthInfo;
        if(isLoggedIn()) {
            MCSAuthInfo authInfo = new MCSAuthInfo(socialId(), (REQUEST_TOKEN) ? signInAccount.getIdToken() : signInAccount.getServerAuthCode(), null, 0);
            mAuthInfo = authInfo;
            return authInfo;
        }
        return null;
    }

    // Runs getAuthInfo through the UI helper's invokeCustom and passes the result, which may be
    // null, to the callback.
    public void getAuthInfoAsync(final MCSGooglePlus.GetAuthInfoCallback callback) {
        if (mUiThread != null) {
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(getAuthInfo());
                }
            });
        }
        else{
            // Without a UI helper the auth info is given on the caller's thread.
            callback.onResult(getAuthInfo());
        }
    }

    @Override
    public void login(LoginCallback callback) {
        // Login always starts with a silent sign-in; the interactive screen is shown only if that
        // fails.
        silentLogin(callback);
    }

    public MCSGoogleGamesLeaderboards leaderboards(){
        if (isLoggedIn()) {
            return new MCSGoogleGamesLeaderboards(mGameActivity, signInAccount);
        }
        return null;
    }

    public MCSGoogleGamesAchievements achievements(){
        if (isLoggedIn()) {
            return new MCSGoogleGamesAchievements(mGameActivity, signInAccount);
        }
        return null;
    }

    private GoogleSignInAccount signInAccount;
    private GoogleSignInClient signInClient;


    // Asks for a fresh client and starts a silent sign-in, listening on the game activity. A
    // missing client means no activity is attached, and that is reported at once through onError.
    private void silentLogin(final LoginCallback callback) {
        signInClient = getSignInClient();
        if(signInClient != null) {
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            task.addOnCompleteListener(mGameActivity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    try {
                        // getResult throws when the task failed. The catch below handles that the
                        // same way as a null account: it falls back to the interactive sign-in
                        // with the same callback.
                        signInAccount = task.getResult();
                        if (signInAccount != null) {
                            mAuthInfo = new MCSAuthInfo(socialId(), (REQUEST_TOKEN) ? signInAccount.getIdToken() : signInAccount.getServerAuthCode(), null, 0);
                            callback.onSuccess(MCSGoogleGames.this);
                        }else{
                            MCSLog.w("signInResult:failed signInAccount is null");
                            internalLogin(callback);
                        }
                    } catch(Exception e){
                        MCSLog.w( "signInResult:failed " + e.getMessage());
                        internalLogin(callback);
                    }
                }
            });
        }else{
            MCSLog.w( "silentLogin:failed no activity attached!");
            callback.onError(MCSGoogleGames.this, new MCSocialException("Can not authenticate user. No Activity attached", new Exception()));
        }
    }

    // Builds the sign-in intent and registers the result listener before starting the activity, so
    // the result cannot come back before anyone is listening.
    private void internalLogin(final LoginCallback callback) {
        signInClient = getSignInClient();
        if(signInClient != null) {
            Intent signInIntent = signInClient.getSignInIntent();

            // The listener hears one RC_SIGN_IN result, so a later login's result reaches only its
            // own callback.
            MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    if (requestCode == RC_SIGN_IN) {
                        MCSLifecycle.unregisterResultListener(this);
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        if (task.isComplete()) {
                            try {
                                // Unlike silentLogin, this path does not fill mAuthInfo; it drops
                                // an earlier one, and getAuthInfo builds it later from the account.
                                signInAccount = task.getResult(ApiException.class);
                                mAuthInfo = null;
                                if (signInAccount != null) {
                                    callback.onSuccess(MCSGoogleGames.this);
                                } else {
                                    callback.onError(MCSGoogleGames.this, new MCSocialException("Can not authenticate user", new Exception()));
                                }
                            } catch (ApiException e) {
                                // The ApiException status code indicates the detailed failure reason.
                                MCSLog.w("signInResult:failed code= " + e.getStatusCode());
                                callback.onError(MCSGoogleGames.this, new MCSocialException("Can not authenticate user", new Exception()));
                            }
                        }
                    }
                }
            });

            // The intent is launched from MCSLifecycle.currentActivity(), not from the attached
            // game activity.
            MCSLifecycle.currentActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
        }else{
            callback.onError(MCSGoogleGames.this, new MCSocialException("Can not authenticate user. No Activity attached", new Exception()));
        }
    }

    // Builds a new client on each call from the default games sign-in options, plus the user id
    // and either an ID token or a server auth code for APP_ID. It returns null when no activity is
    // attached, and callers treat that as "No Activity attached".
    private GoogleSignInClient getSignInClient(){
        if (mGameActivity != null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            if(REQUEST_TOKEN){
                MCSLog.i("GoogleGames getSignInClient for token");
                builder.requestId();
                builder.requestIdToken(APP_ID);
            }else{
                MCSLog.i("GoogleGames getSignInClient for serverAuthCode");
                builder.requestId();
                builder.requestServerAuthCode(APP_ID);
            }
            GoogleSignInOptions gso = builder.build();
            return GoogleSignIn.getClient(mGameActivity, gso);
        }
        MCSLog.error("GoogleGames getSignInClient no activity attached!!!");
        return null;
    }

    @Override
    public void logout() {
        MCSLog.i("GoogleGames logout");
        if(isLoggedIn()) {
            signInClient = getSignInClient();
            if(signInClient != null) {
                Task<Void> task = signInClient.signOut();
                task.addOnCompleteListener(mGameActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        signInClient = null;
                        mAuthInfo = null;
                    }
                });
            }
        }
    }


    @Override
    public boolean isLoggedIn() {
        // Every call overwrites signInAccount with the last signed-in account, so methods that
        // check isLoggedIn first then work with the current account. Without an activity the old
        // account is kept, but the result is false.
        if (mGameActivity != null) {
            signInAccount = GoogleSignIn.getLastSignedInAccount(mGameActivity);
        } else {
            MCSLog.w("GoogleGames isLoggedIn no activity attached");
        }
        boolean result = (mGameActivity != null && signInAccount != null);
        MCSLog.w("GoogleGames isLoggedIn " + result);
        return result;
    }

    // Same delivery rule as getAuthInfoAsync: through the UI helper when one exists, otherwise on
    // the caller's thread.
    public void isLoggedInAsync(final MCSGooglePlus.IsLoggedInCallback callback) {
        if (mUiThread != null) {
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(isLoggedIn());
                }
            });
        }
        else{
            callback.onResult(isLoggedIn());
        }
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        // Loads the current player with the refreshed account and converts it with
        // MCSGoogleGamesUser.fromPlayer. When no one is logged in, onError gets
        // USER_NOT_LOGGED_IN.
        if (isLoggedIn()) {

            PlayersClient client = Games.getPlayersClient(mGameActivity, signInAccount);
            client.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(Task<Player> task) {
                    if (task.isSuccessful()) {
                        Player player = task.getResult();
                        if (player != null) {
                            MCSLog.i("Player stats loaded");
                            MCSGoogleGamesUser user = MCSGoogleGamesUser.fromPlayer(player);
                            callback.onSuccess(MCSGoogleGames.this, user);
                        }
                    } else {
                        // The status code starts at 10 and is replaced by the ApiException code
                        // when there is one. It is only logged; the exception passed to onError
                        // always carries 10.
                        int statusCode = 10;
                        if (task.getException() instanceof ApiException) {
                            statusCode = ((ApiException) task.getException()).getStatusCode();
                        }
                        MCSLog.error("Failed to fetch Stats Data status: " + statusCode + ": " + task.getException());
                        callback.onError(MCSGoogleGames.this, new MCSocialException(10, "Error getting current user"));
                    }
                }
            });
        }else{
            callback.onError(this, new MCSocialException(USER_NOT_LOGGED_IN, "Error getting current user. User is not logged in"));
        }
    }

    @Override
    public void getUser(final String userId, final UserCallback callback) {

    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {

    }

    @Override
    public void getUsers(List<String> userList, final UserListCallback callback) {

    }


    @Override
    public void postOnWall(MCSPost post, final PostOnWallCallback callback) {

    }

    @Override
    public void postOnUserWall(MCSPost post, String userId, final PostOnWallCallback callback) {

    }

    @Override
    public void isGroupMember(String groupId, final MCSGroupMemberCallback callback) {

    }

    @Override
    public void joinGroup(String groupId, final MCSOperationCallback callback) {

    }

    @Override
    public void leaveGroup(String groupId, final MCSOperationCallback callback) {

    }

    @Override
    public void sendInvite(MCSInvite invite, final InviteCallback callback) {

    }

    @Override
    public void sendGameRequest(MCSInvite invite, final InviteCallback callback) {

    }

    @Override
    public void postOnWallDialog(MCSPost post, final PostOnWallCallback callback) {

    }


    @Override
    public void sendGift(MCSGift gift, final GiftCallback callback) {

    }

    @Override
    public void checkGifts(final GiftCheckCallback callback) {

    }

    // Reads this SDK's settings from the config element named by getSdkName.
    static class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException {
            String tag = getSdkName();
            // The parser must be on the start tag, and after the attributes the next tag must be
            // its end tag, so the element can have no children. Other attributes are ignored.
            // Boolean.parseBoolean makes RequestToken true only for "true" in any letter case, and
            // a missing attribute leaves the previous value.
            xpp.require(XmlPullParser.START_TAG, null, tag);

            for (int i = 0, size = xpp.getAttributeCount(); i < size; i++) {
                String attrName= xpp.getAttributeName(i);
                String attrValue= xpp.getAttributeValue(i);
                if ("ClientId".equals(attrName)) {
                    APP_ID = attrValue;
                }
                if ("RequestToken".equals(attrName)) {
                    REQUEST_TOKEN = Boolean.parseBoolean(attrValue);
                }
            }

            xpp.nextTag();
            xpp.require(XmlPullParser.END_TAG, null, tag);
        }

        @Override
        public String getSdkName() {
            return "GoogleGames";
        }
    }

}
