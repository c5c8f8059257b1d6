/*
 * A lazily created singleton fronts the Facebook SDK. Its constructor registers one login callback
 * with LoginManager and forwards every activity result to the SDK's CallbackManager. login parks
 * the caller's callback in mLoginCallback, and takeLoginCallback hands it out once to the first
 * SDK result. Graph calls go through graph, which turns request errors and JSONException from a
 * GraphCallback into MCSocialException. Dialogs go through showDialog, with dialogError sorting
 * their outcomes. getUsers splits ids into batches of 50 that gather in an MCSUserListBuffer. The
 * group and gift methods only log a warning.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook through the Facebook SDK: login, the user and friends from the Graph API, wall posts,
 * and game requests through the requests dialog. Results reach the callbacks on the UI thread.
 */
public class MCSFacebook extends MCSocial {
    /**
     * These are the fields asked for each user; MCSFacebookUser.fromJsonObject reads id, name,
     * first_name and last_name from the reply.
     */
    private static final String USER_FIELDS = "id,name,first_name,last_name";
    // The Graph API takes at most 50 ids in one request.
    private static final int USERS_MAX_COUNT = 50;
    /**
     * Asked at every login; getFriendsIds reads me/friends, which the Graph API serves only with
     * user_friends granted.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "user_friends");

    /**
     * Set once by instance() and kept for the process, so the constructor's SDK registrations
     * happen once.
     */
    private static MCSFacebook mInstance;

    private final MCSUiThreadHelper mUiThread;
    /**
     * Receives the results forwarded from onActivityResult and passes the login's result to the
     * callback registered in the constructor.
     */
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();
    /**
     * The callback of the login in progress, or null. A second login before the first answers
     * replaces it, and the first callback then never hears back.
     */
    private LoginCallback mLoginCallback;

    /**
     * Needs MCSocial.init to have run.
     */
    public static synchronized MCSFacebook instance() {
        // The lock keeps two threads from each building an instance, which would register the
        // login callback and result listener twice.
        if (mInstance == null) mInstance = new MCSFacebook();
        return mInstance;
    }

    private MCSFacebook() {
        mUiThread = new MCSUiThreadHelper(getAppContext(), this);
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult result) {
                // Taking clears the slot, so an extra or late SDK result finds null and is dropped
                // instead of answering a login twice.
                LoginCallback callback = takeLoginCallback();
                if (callback != null) callback.onSuccess(MCSFacebook.this);
            }

            public void onCancel() {
                LoginCallback callback = takeLoginCallback();
                if (callback != null) callback.onError(MCSFacebook.this, new MCSUserCancelException());
            }

            public void onError(FacebookException error) {
                LoginCallback callback = takeLoginCallback();
                if (callback != null) callback.onError(MCSFacebook.this, new MCSocialException(error));
            }
        });
        // The SDK's login screen answers through the game activity's onActivityResult.
        MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Every result of the game activity comes here; the CallbackManager acts only on
                // the request codes it knows, such as the login screen's.
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    public int socialId() {
        // The same 1 is stamped on posts and invites by setSocialId(1) and given to
        // MCSFacebookUser's super(1).
        return 1;
    }

    public MCSAuthInfo getAuthInfo() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Facebook tokens have no secret, so null goes in; the expiry Date becomes milliseconds
        // since 1970, as MCSAuthInfo expects.
        return token == null ? null : new MCSAuthInfo(socialId(), token.getToken(), null, token.getExpires().getTime());
    }

    public void login(LoginCallback callback) {
        Activity activity = MCSLifecycle.currentActivity();
        if (activity == null) {
            // Answered at once on the caller's thread, not through mUiThread; no callback is
            // stored and no login starts.
            callback.onError(this, new MCSocialException(-1, "No activity to log in from"));
            return;
        }
        // Stored before the SDK starts, so the result callback can take it however soon the answer
        // comes.
        mLoginCallback = callback;
        LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
    }

    /**
     * The lock makes the read and the clear one step, so two results racing each other cannot both
     * get the callback.
     */
    private synchronized LoginCallback takeLoginCallback() {
        LoginCallback callback = mLoginCallback;
        mLoginCallback = null;
        return callback;
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public boolean isLoggedIn() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // An expired token counts as logged out, so every Graph method and dialog refuses with
        // MCSNotLoggedInException instead of sending it.
        return token != null && !token.isExpired();
    }

    public void getCurrentUser(UserCallback callback) {
        getUser("me", callback);
    }

    public void getUser(final String userId, final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
            return;
        }
        Bundle params = new Bundle();
        params.putString("fields", USER_FIELDS);
        graph(userId, params, HttpMethod.GET, new GraphCallback() {
            void onSuccess(JSONObject result) {
                // fromJsonObject uses optString, so a field missing from the reply becomes an
                // empty string, not an error.
                mUiThread.invokeUserSuccess(callback, MCSFacebookUser.fromJsonObject(result));
            }

            void onError(MCSocialException e) {
                mUiThread.invokeUserError(callback, e);
            }
        });
    }

    /**
     * The ids of the friends who use the app (the only ones that the Graph API lists).
     */
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
            return;
        }
        Bundle params = new Bundle();
        params.putString("fields", "id");
        graph("me/friends", params, HttpMethod.GET, new GraphCallback() {
            void onSuccess(JSONObject result) throws JSONException {
                // getJSONArray throws when "data" is missing; graph() catches that and reports it
                // through onError.
                JSONArray data = result.getJSONArray("data");
                List<String> ids = new ArrayList<String>(data.length());
                for (int i = 0; i < data.length(); i++) {
                    ids.add(data.getJSONObject(i).getString("id"));
                }
                mUiThread.invokeUserIdsSuccess(callback, ids);
            }

            void onError(MCSocialException e) {
                mUiThread.invokeUserIdsError(callback, e);
            }
        });
    }

    /**
     * Asks in batches of 50 ids and answers once with all users, in the order of the ids.
     */
    public void getUsers(List<String> userIds, UserListCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
            return;
        }
        if (userIds.isEmpty()) {
            mUiThread.invokeUserListSuccess(callback, new ArrayList<MCSUser>());
            return;
        }
        // Rounds up: 120 ids give (120 + 49) / 50 = 3 batches, of 50, 50 and 20 ids.
        int batches = (userIds.size() + USERS_MAX_COUNT - 1) / USERS_MAX_COUNT;
        // The buffer is told the batch count up front, and each batch hands it either its users or
        // its error.
        final MCSUserListBuffer buffer = new MCSUserListBuffer(batches, callback, mUiThread);
        for (int i = 0; i < userIds.size(); i += USERS_MAX_COUNT) {
            // subList is only a view of the caller's list; the copy keeps each batch fixed for its
            // callback, which runs later on another thread.
            final List<String> batch = new ArrayList<String>(userIds.subList(i, Math.min(i + USERS_MAX_COUNT, userIds.size())));
            Bundle params = new Bundle();
            params.putString("ids", MCSUtils.listToString(batch, ","));
            params.putString("fields", USER_FIELDS);
            // The empty path with "ids" asks the Graph root for several users at once; the reply
            // is one object keyed by each id.
            graph("", params, HttpMethod.GET, new GraphCallback() {
                void onSuccess(JSONObject result) throws JSONException {
                    List<MCSUser> users = new ArrayList<MCSUser>(batch.size());
                    for (String id : batch) {
                        // Reading in batch order keeps the caller's id order. An id absent from
                        // the reply throws here, and the whole batch becomes an error.
                        users.add(MCSFacebookUser.fromJsonObject(result.getJSONObject(id)));
                    }
                    buffer.addUsers(users);
                }

                void onError(MCSocialException e) {
                    buffer.onError(e);
                }
            });
        }
    }

    public void postOnWall(MCSPost post, PostOnWallCallback callback) {
        postOnUserWall(post, "me", callback);
    }

    public void postOnUserWall(final MCSPost post, String userId, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
            return;
        }
        Bundle params = postParams(post);
        // Only the direct post sends the message; the dialog version leaves it to the user.
        putIfSet(params, "message", post.message);
        graph(userId + "/feed", params, HttpMethod.POST, new GraphCallback() {
            void onSuccess(JSONObject result) throws JSONException {
                // The caller's post object is filled in and handed back, not a copy.
                post.setSocialId(1);
                post.setId(result.getString("id"));
                mUiThread.invokePostSuccess(callback, post);
            }

            void onError(MCSocialException e) {
                mUiThread.invokePostError(callback, e);
            }
        });
    }

    /**
     * The feed dialog, where the user writes the message; so post.message is not passed on.
     */
    public void postOnWallDialog(final MCSPost post, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
            return;
        }
        showDialog("feed", postParams(post), new WebDialog.OnCompleteListener() {
            public void onComplete(Bundle values, FacebookException error) {
                MCSocialException e = dialogError(values, "post_id", error);
                if (e != null) {
                    mUiThread.invokePostError(callback, e);
                } else {
                    post.setSocialId(1);
                    post.setId(values.getString("post_id"));
                    mUiThread.invokePostSuccess(callback, post);
                }
            }
        }, new Runnable() {
            public void run() {
                mUiThread.invokePostError(callback, new MCSocialException(-1, "No activity to show the dialog in"));
            }
        });
    }

    public void isGroupMember(String groupId, MCSGroupMemberCallback callback) {
        // Only logs; the callback is never called, so a caller waiting on it waits forever.
        MCSLog.w("MCSFacebook.isGroupMember does nothing!");
    }

    public void joinGroup(String groupId, MCSOperationCallback callback) {
        MCSLog.w("MCSFacebook.joinGroup does nothing!");
    }

    public void leaveGroup(String groupId, MCSOperationCallback callback) {
        MCSLog.w("MCSFacebook.leaveGroup does nothing!");
    }

    /**
     * Facebook invites people to a game with a game request.
     */
    public void sendInvite(MCSInvite invite, InviteCallback callback) {
        sendGameRequest(invite, callback);
    }

    /**
     * The requests dialog: to the invite's ids when it has some, otherwise to the friends that
     * the user picks (only those who don't play yet when invite.nonUsers).
     */
    public void sendGameRequest(final MCSInvite invite, final InviteCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
            return;
        }
        Bundle params = new Bundle();
        putIfSet(params, "message", invite.message);
        if (!invite.userIdsToInvite().isEmpty()) {
            params.putString("to", MCSUtils.listToString(invite.userIdsToInvite(), ","));
        } else if (invite.nonUsers) {
            params.putString("filters", "app_non_users");
        }
        showDialog("apprequests", params, new WebDialog.OnCompleteListener() {
            public void onComplete(Bundle values, FacebookException error) {
                MCSocialException e = dialogError(values, "request", error);
                if (e != null) {
                    mUiThread.invokeInviteError(callback, e);
                    return;
                }
                // The dialog hands the recipients back as to[0], to[1], ...
                List<String> invited = new ArrayList<String>();
                // Counting stops at the first missing index: with to[0] and to[1] present, two ids
                // are kept.
                for (int i = 0; values.containsKey("to[" + i + "]"); i++) {
                    invited.add(values.getString("to[" + i + "]"));
                }
                invite.setSocialId(1);
                invite.setInvitedUserIds(invited);
                mUiThread.invokeInviteSuccess(callback, invite);
            }
        }, new Runnable() {
            public void run() {
                mUiThread.invokeInviteError(callback, new MCSocialException(-1, "No activity to show the dialog in"));
            }
        });
    }

    public void sendGift(MCSGift gift, GiftCallback callback) {
        MCSLog.w("MCSFacebook.sendGift does nothing!");
    }

    public void checkGifts(GiftCheckCallback callback) {
        MCSLog.w("MCSFacebook.checkGifts does nothing!");
    }

    /**
     * Shared by the direct post and the feed dialog; post.imageURL goes out under the Graph name
     * "picture".
     */
    private static Bundle postParams(MCSPost post) {
        Bundle params = new Bundle();
        putIfSet(params, "link", post.link);
        putIfSet(params, "name", post.name);
        putIfSet(params, "caption", post.caption);
        putIfSet(params, "description", post.description);
        putIfSet(params, "picture", post.imageURL);
        return params;
    }

    private static void putIfSet(Bundle params, String name, String value) {
        // Null and empty values are left out entirely rather than sent as empty parameters.
        if (value != null && value.length() > 0) params.putString(name, value);
    }

    /**
     * A dialog closed, or left without its result key, is a cancel.
     */
    private static MCSocialException dialogError(Bundle values, String resultKey, FacebookException error) {
        // Checked before the generic case because the cancel exception is itself a
        // FacebookException and would otherwise be reported as a failure.
        if (error instanceof FacebookOperationCanceledException) return new MCSUserCancelException();
        if (error != null) return new MCSocialException(error);
        // A dialog the user closes can end without an error but with no result key; that too
        // counts as a cancel.
        if (values == null || values.getString(resultKey) == null) return new MCSUserCancelException();
        return null;
    }

    /**
     * Dialogs are shown on the UI thread, in the current activity.
     */
    private void showDialog(final String action, final Bundle params, final WebDialog.OnCompleteListener listener, final Runnable noActivity) {
        // The activity is looked up inside the runnable, so it is the one current when the UI
        // thread runs it, not when the call was made.
        mUiThread.invokeCustom(new Runnable() {
            public void run() {
                Activity activity = MCSLifecycle.currentActivity();
                if (activity == null) {
                    noActivity.run();
                    return;
                }
                WebDialog.newInstance(activity, action, params, 0, listener).show();
            }
        });
    }

    private void graph(String path, Bundle params, HttpMethod method, final GraphCallback callback) {
        // The token is read at send time. getCurrentUser and the others have already checked
        // isLoggedIn, but the token could change in between.
        new GraphRequest(AccessToken.getCurrentAccessToken(), path, params, method, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    // Graph errors keep Facebook's own code and message in the MCSocialException.
                    callback.onError(new MCSocialException(error.getErrorCode(), error.getErrorMessage()));
                    return;
                }
                try {
                    callback.onSuccess(response.getJSONObject());
                } catch (JSONException e) {
                    MCSLog.error("Fail to parse Graph response from Facebook", e);
                    // A JSONException thrown by the GraphCallback's own onSuccess lands here, so a
                    // malformed reply reaches the same onError as a failed request.
                    callback.onError(new MCSocialException(e));
                }
            }
        }).executeAsync();
    }

    /**
     * onSuccess may throw JSONException, so every caller parses the reply freely and graph() alone
     * turns parse failures into errors.
     */
    private abstract static class GraphCallback {
        abstract void onSuccess(JSONObject result) throws JSONException;

        abstract void onError(MCSocialException e);
    }
}
