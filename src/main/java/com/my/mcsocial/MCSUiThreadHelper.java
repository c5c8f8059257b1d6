/*
 * Posts each result or error of a network to a Handler on the main looper, so that the callbacks
 * run on the main thread whatever thread produced them. Every invoke method wraps one callback
 * call in a Runnable that passes the MCSocial given at construction as the callback's first
 * argument. The Handler runs posted runnables in the order they were posted.
 */
package com.my.mcsocial;

import android.content.Context;
import android.os.Handler;

import java.util.List;

/**
 * Hands a network's results to its callbacks on the main thread, whatever thread they come from.
 */
class MCSUiThreadHelper {

    private final Handler mHandler;
    private final MCSocial mSocial;

    MCSUiThreadHelper(Context context, MCSocial social) {
        // Built on the context's main looper, not the creating thread's looper, so the helper can
        // be made on any thread.
        mHandler = new Handler(context.getMainLooper());
        mSocial = social;
    }

    /**
     * For results that have no typed method here; the runnable runs later on the main thread, not
     * before this call returns.
     */
    void invokeCustom(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Returns at once; the callback gets the same user reference when the main thread takes the
     * posted runnable.
     */
    void invokeUserSuccess(final MCSocial.UserCallback callback, final MCSUser user) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, user);
            }
        });
    }

    void invokeUserError(final MCSocial.UserCallback callback, final MCSocialException e) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onError(mSocial, e);
            }
        });
    }

    /**
     * The list itself is handed over, so a change made to it after posting is what the callback
     * sees.
     */
    void invokeUserIdsSuccess(final MCSocial.UserIdsCallback callback, final List<String> userIds) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, userIds);
            }
        });
    }

    void invokeUserIdsError(final MCSocial.UserIdsCallback callback, final MCSocialException e) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onError(mSocial, e);
            }
        });
    }

    void invokeUserListSuccess(final MCSocial.UserListCallback callback, final List<MCSUser> users) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, users);
            }
        });
    }

    void invokeUserListError(final MCSocial.UserListCallback callback, final MCSocialException e) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onError(mSocial, e);
            }
        });
    }

    void invokePostSuccess(final MCSocial.PostOnWallCallback callback, final MCSPost post) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, post);
            }
        });
    }

    void invokePostError(final MCSocial.PostOnWallCallback callback, final MCSocialException e) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onError(mSocial, e);
            }
        });
    }

    void invokeInviteSuccess(final MCSocial.InviteCallback callback, final MCSInvite invite) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, invite);
            }
        });
    }

    void invokeInviteError(final MCSocial.InviteCallback callback, final MCSocialException e) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.onError(mSocial, e);
            }
        });
    }
}
