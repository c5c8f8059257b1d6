/*
 * Bridges the game's cloud features to the MCGC session library and the MCSocial login library. It
 * starts or reuses a session, links Facebook or Google Games logins to the current player, unlinks
 * them, and syncs one save slot named "evodata". Every public method except checkLink reports
 * through a small callback interface instead of a return value. Linking goes from linkSocial
 * through a login step when needed, then a token step, then either attaches to a valid session or
 * starts a new one. The save methods share mSave and mResolvedSave: a commit conflict stores the
 * server copy, and resolveSave later commits over it.
 */
package com.my.evolution;

import android.util.Log;

import com.my.mcgc.MCGCAchievementProgress;
import com.my.mcgc.MCGCAuthParams;
import com.my.mcgc.MCGCException;
import com.my.mcgc.MCGCPlayer;
import com.my.mcgc.MCGCSave;
import com.my.mcgc.MCGCSaveConflictException;
import com.my.mcgc.MCGCSession;
import com.my.mcgc.MCGCSocial;
import com.my.mcsocial.MCSAuthInfo;
import com.my.mcsocial.MCSFacebook;
import com.my.mcsocial.MCSGoogleGames;
import com.my.mcsocial.MCSGooglePlus;
import com.my.mcsocial.MCSocial;
import com.my.mcsocial.MCSocialException;

import global.utility.Base64;
import global.utility.Base64DecoderException;

public class MyComStorage
{

    public static final String TAG = "MyComStorage";

    /**
     * Network names accepted by checkLink, linkSocial and unlinkSocial; they are matched ignoring
     * case, so "facebook" works as well.
     */
    public static final  String FACEBOOK_NETWORK = "Facebook";
    public static final  String GOOGLE_PLUS_NETWORK = "GooglePlus";

    /**
     * Error strings passed to callbacks when a failure carries no exception message of its own.
     */
    public static final  String ERROR_WRONG_SOCIAL_NETWORK = "wrong social network";
    public static final  String ERROR_MCGC_AUTHORIZE = "authorize error";
    public static final  String ERROR_UPDATE = "update error";
    public static final  String ERROR_COMMIT = "commit error";
    public static final  String ERROR_BASE64_DECODE = "base64 decode error";

    /**
     * Server copy captured from the last commit conflict; it stays null until a conflict happens
     * and is read only by resolveSave.
     */
    private MCGCSave mResolvedSave;
    /**
     * The one save slot that updateSave and commitSave act on; resolveSave replaces it with the
     * conflict copy.
     */
    private MCGCSave mSave = new MCGCSave("evodata");

    public interface InitCallback {
         void onValid();
         void onInvalid();
    };

    /**
     * Reuses the current session or starts a new one, then synchronously calls exactly one
     * callback method depending on whether that session is valid.
     */
    public void init(final InitCallback callback) {
        Log.d(TAG, "call init");
        MCGCSession session = MCGCSession.currentSession();
        if(session==null){
            session = MCGCSession.start();
        }
        if(session.isValid()){
            Log.d(TAG, "isValid");
            callback.onValid();
        } else {
            Log.d(TAG, "isInvalid");
            callback.onInvalid();
        }
    }

    /**
     * Returns false for an unknown name; otherwise returns the synchronous logged-in state of that
     * network's login instance, so "GooglePlus" checks the Google Games instance.
     */
    public boolean checkLink(final String socialNetwork) {
        Log.d(TAG, "checkLink "+socialNetwork);
        MCSocial social = getSocialByName(socialNetwork);
        boolean status = false;
        Log.d(TAG, "call check link social "+socialNetwork);
        if(social == null){
            Log.d(TAG, "social "+socialNetwork+" status: "+status);
            return status;
        }
        status = social.isLoggedIn();
        Log.d(TAG, "social "+socialNetwork+" status: "+status);

        return status;
    }

    public interface CheckLinkCallback{
        void onResult(boolean status);
    }
    /**
     * Queries the Google Games instance asynchronously; a missing instance reports false at once,
     * without waiting.
     */
    public void checkLinkGooglePlus(final CheckLinkCallback callback) {
        MCSGoogleGames social = MCSGoogleGames.instance();
        Log.d(TAG, "call check link GooglePlus async");
        if(social == null){
            Log.d(TAG, "social GooglePlus status: "+false);
            callback.onResult(false);
            return;
        }
        social.isLoggedInAsync(new MCSGooglePlus.IsLoggedInCallback() {
            @Override
            public void onResult(boolean isLoggedIn) {
                Log.d(TAG, "social GooglePlus status: "+isLoggedIn);
                callback.onResult(isLoggedIn);
            }
        });
    }

    /**
     * errorCode is 0 when the failure comes from this class or from the social login, and the MCGC
     * error code otherwise.
     */
    public interface LinkCallback{
        void onLink(String socialNetwork);
        void onError(String socialNetwork, String errorStr, int errorCode);
    }

    /**
     * Entry point for linking. An unknown name fails at once, an already logged-in network goes
     * straight to fetching its token, and otherwise a login runs first and its success continues
     * the same chain.
     */
    public void linkSocial(final String socialNetwork, final LinkCallback callback) {
        Log.d(TAG, "call link social "+socialNetwork);
        MCSocial social = getSocialByName(socialNetwork);
        if(social == null){
            callback.onError(socialNetwork, ERROR_WRONG_SOCIAL_NETWORK, 0);
            Log.d(TAG, "error link "+socialNetwork+" "+ERROR_WRONG_SOCIAL_NETWORK);
            return;
        }

        if(social.isLoggedIn()){
            linkSocial(socialNetwork, social, callback);
        } else {
            social.login(new MCSocial.LoginCallback() {
                @Override
                public void onSuccess(MCSocial mcSocial) {
                    Log.d(TAG, "success login social "+socialNetwork);
                    linkSocial(socialNetwork, mcSocial, callback);
                }
                @Override
                public void onError(MCSocial mcSocial, MCSocialException e) {
                    Log.d(TAG, "error login social "+socialNetwork + " error " + e.getMessage());
                    e.printStackTrace();
                    callback.onError(socialNetwork,e.getMessage(),0);
                }
            });
        }
    }

    /**
     * Gets the access token: Google Games needs an async call, while other networks read it
     * synchronously from getAuthInfo.
     */
    private void linkSocial(final String socialNetwork, final MCSocial social, final LinkCallback callback) {
        Log.d(TAG, "call link social "+socialNetwork+" with get auth info");
        // 7 is the social id of Google Games
        if(social.socialId() == 7){
            ((MCSGoogleGames)social).getAuthInfoAsync(new MCSGooglePlus.GetAuthInfoCallback(){
                @Override
                public void onResult(MCSAuthInfo mcsAuthInfo) {
                    // A player signed in through the game's GameHelper has no ID token to link with.
                    if(mcsAuthInfo!=null && mcsAuthInfo.accessToken()!=null) {
                        Log.d(TAG, "get auth info for social "+socialNetwork+" async");
                        linkSocial(socialNetwork, social, mcsAuthInfo.accessToken(), callback);
                    } else {
                        callback.onError(socialNetwork,"auth info is null",0);
                    }
                }
            });
        } else {
            linkSocial(socialNetwork, social,social.getAuthInfo().accessToken(), callback);
        }
    }

    /**
     * With a valid session, the social account is attached to the current player. Without one, a
     * new session is started from the social credentials, so a first link also signs the player
     * in. Either path ends in exactly one onLink or onError.
     */
    private void linkSocial(final String socialNetwork, final MCSocial social, String socialToken, final LinkCallback callback) {
        final MCGCAuthParams authParams = getAuthParams(socialNetwork, socialToken);
        Log.d(TAG, "try link social "+socialNetwork);
        MCGCSession session = MCGCSession.currentSession();
        if(session!=null&&session.isValid()){
            MCGCPlayer.linkSocialToCurrentPlayer(authParams, new MCGCPlayer.LinkSocialCallback() {
                @Override
                public void onLinked(MCGCException e) {
                    if(e==null) {
                        Log.d(TAG, "social was linked "+socialNetwork);
                        callback.onLink(socialNetwork);
                    } else {
                        Log.d(TAG, "social link error "+socialNetwork);
                        callback.onError(socialNetwork,e.getDescription(),e.getCode());
                    }
                }
            });
        } else {
            MCGCSession.startWithSocial(authParams, new MCGCSession.AuthorizeCallback() {
                @Override
                public void onAuthorize(MCGCSession mcgcSession, MCGCException e) {
                    if(mcgcSession!=null) {
                        Log.d(TAG, "social was linked and open session "+socialNetwork);
                        callback.onLink(socialNetwork);
                    } else {
                        // Falls back to ERROR_MCGC_AUTHORIZE with code 0 when the failed authorize
                        // came with no exception.
                        String errorString = "";
                        if(e!=null){
                            errorString = e.getMessage();
                        } else {
                            errorString = ERROR_MCGC_AUTHORIZE;
                        }
                        Log.d(TAG, "socail link error "+socialNetwork+" and don't open session");
                        callback.onError(socialNetwork,errorString,e==null?0:e.getCode());
                    }
                }
            });
        }
    }

    /**
     * Builds the MCGC auth params from the token. Names other than the two known networks leave
     * social unset and carry only the token. Matching ignores case, the same as getSocialByName.
     */
    private MCGCAuthParams getAuthParams(String socialNetwork, String socialToken) {
        MCGCAuthParams param = new MCGCAuthParams();
        param.socialToken = socialToken;
        if(socialNetwork.compareToIgnoreCase(FACEBOOK_NETWORK)==0){
            param.social = MCGCSocial.FACEBOOK;
            param.socialAppId = "YOUR_FACEBOOK_APP_ID";
            param.socialSecret = "YOUR_FACEBOOK_APP_SECRET";

        } else if(socialNetwork.compareToIgnoreCase(GOOGLE_PLUS_NETWORK)==0){
            param.social = MCGCSocial.GOOGLE_PLUS;
        }

        return param;
    }

    public interface UnlinkCallback{
        void onUnlink(String socialNetwork);
    }

    /**
     * An unknown name does nothing and never calls the callback. For a non-Google-Games network
     * the login is dropped, and tryCloseSession runs only if Google Games reports it is logged
     * out; the callback fires after that check either way.
     */
    public void unlinkSocial(final String socialNetwork, final UnlinkCallback callback) {
        MCSocial social = getSocialByName(socialNetwork);
        Log.d(TAG, "try unlink social "+socialNetwork);
        if(social != null){
            Log.d(TAG, "unlink social "+socialNetwork);
            // 7 is the social id of Google Games
            if(social.socialId() == 7){
                unlinkGooglePlus(callback);
            } else {
                social.logout();
                checkLinkGooglePlus(new CheckLinkCallback() {
                    @Override
                    public void onResult(boolean status) {
                        if(!status)
                            tryCloseSession();
                        callback.onUnlink(socialNetwork);
                    }
                });
            }
        }
    }

    /**
     * Signs out of Google Games and, when the player was signed in, closes the session unless
     * Facebook still holds it; then reports the unlink.
     */
    public void unlinkGooglePlus(final MyComStorage.UnlinkCallback callback)
    {
        MCSGoogleGames games = MCSGoogleGames.instance();
        if (games.isLoggedIn()) {
            games.logout();
            tryCloseSession();
        }
        callback.onUnlink(GOOGLE_PLUS_NETWORK);
    }

    /**
     * Closes and clears the current session only while Facebook is not logged in, so a session
     * still backed by Facebook survives unlinking Google Games.
     */
    private void tryCloseSession(){
        Log.d(TAG, "try close session");
        if(!checkLink(FACEBOOK_NETWORK)) {
            MCGCSession session = MCGCSession.currentSession();
            if(session!=null) {
                Log.d(TAG, "close session");
                session.closeAndClear();
            }
        }
    }

    public interface UpdateCallback{
        void onUpdate(String data, String description);
        void onError(String errorStr);
    }

    /**
     * Pulls the server version into mSave and returns its data Base64-encoded, because callers
     * exchange save bytes as strings. A result object other than mSave is reported as
     * ERROR_UPDATE.
     */
    public void updateSave(final UpdateCallback callback){
        mSave.update(new MCGCSave.UpdateCallback() {
            @Override
            public void onUpdated(MCGCSave mcgcSave, MCGCException e) {
                if(mcgcSave!=null){
                    if(mSave!=mcgcSave) {
                        callback.onError(ERROR_UPDATE);
                        return;
                    }
                    callback.onUpdate(Base64.encode(mcgcSave.data()), mcgcSave.description());
                } else {
                    String errorStr;
                    if(e!=null){
                        errorStr = e.getMessage();
                    } else {
                        errorStr = ERROR_UPDATE;
                    }
                    callback.onError(errorStr);
                }
            }
        });
    }

    /**
     * onConflict is passed the server copy's description string.
     */
    public interface CommitCallback{
        void onCommit();
        void onError(String errorStr);
        void onConflict(String serverData);
    }

    /**
     * Callers pass the data Base64-encoded, and it is decoded into mSave before the commit. The
     * description is set first, so a decode failure leaves the new description on mSave while the
     * data stays unchanged.
     */
    public void commitSave(final String data, String description, final CommitCallback callback){
        mSave.setDescription(description);
        try {
            mSave.setData(Base64.decode(data));
        } catch (Base64DecoderException e) {
            e.printStackTrace();
            callback.onError(ERROR_BASE64_DECODE);
            return;
        }

        mSave.commit(new MCGCSave.CommitCallback() {
            @Override
            public void onCommitted(MCGCSave mcgcSave, MCGCException e) {
                if(mcgcSave!=null) {
                    if(mSave!=mcgcSave) {
                        callback.onError(ERROR_COMMIT);
                        return;
                    }
                    callback.onCommit();
                } else {
                    // A conflict keeps the server save in mResolvedSave so that resolveSave can
                    // commit the caller's merged data on top of it.
                    if (e instanceof MCGCSaveConflictException) {
                        MCGCSaveConflictException exception = (MCGCSaveConflictException) e;
                        mResolvedSave = exception.serverSave();
                        callback.onConflict(mResolvedSave.description());
                    } else {
                        String errorStr;
                        if(e!=null){
                            errorStr = e.getMessage();
                        } else {
                            errorStr = ERROR_COMMIT;
                        }
                        callback.onError(errorStr);
                    }
                }
            }
        });
    }

    /**
     * Expects an earlier onConflict so that mResolvedSave is set. It swaps that copy in as mSave
     * and commits through the normal commitSave path, so another conflict would repeat the cycle.
     */
    public void resolveSave(String data, String description, final CommitCallback callback) {
        mSave = mResolvedSave;
        commitSave(data,description,callback);
    }

    /**
     * Reports full progress (100) for the achievement, only while a valid session exists;
     * otherwise the call is silently dropped.
     */
    public void ReportAchievement(String achievementId) {
        MCGCSession session = MCGCSession.currentSession();
        if(session!=null && session.isValid()){
            MCGCAchievementProgress.createForAchievement(achievementId).report(100);
        }
    }

    /**
     * Maps a network name to its login singleton, ignoring case; "GooglePlus" resolves to the
     * Google Games instance and any other name to null.
     */
    private MCSocial getSocialByName(String socialNetwork) {
        if(socialNetwork.equalsIgnoreCase(FACEBOOK_NETWORK))
            return MCSFacebook.instance();
        if(socialNetwork.equalsIgnoreCase(GOOGLE_PLUS_NETWORK))
            return MCSGoogleGames.instance();

        return null;
    }
}
