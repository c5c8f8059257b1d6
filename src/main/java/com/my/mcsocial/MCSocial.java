package com.my.mcsocial;

import android.content.Context;

import java.util.List;

/**
 * Base of every social network: the common API, and the callbacks that hand its results back.
 * Each network is a singleton reached through its own instance().
 */
public abstract class MCSocial {

    private static Context mAppContext;

    /**
     * Keeps the application context that the networks use and hands the networks their settings
     * (MCSConfig); call it before a network that needs the context is first created.
     */
    public static void init(Context context) {
        mAppContext = context.getApplicationContext();
        MCSConfig.read(mAppContext, new MCSGoogleGames.ExternalSDK(), new MCSOdnoklassniki.ExternalSDK());
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public abstract int socialId();

    /**
     * Null when no user is logged in.
     */
    public abstract MCSAuthInfo getAuthInfo();

    public abstract void login(LoginCallback callback);

    public abstract void logout();

    public abstract boolean isLoggedIn();

    public abstract void getCurrentUser(UserCallback callback);

    public abstract void getUser(String userId, UserCallback callback);

    public abstract void getFriendsIds(UserIdsCallback callback);

    public abstract void getUsers(List<String> userIds, UserListCallback callback);

    public abstract void postOnWall(MCSPost post, PostOnWallCallback callback);

    public abstract void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback);

    public abstract void postOnWallDialog(MCSPost post, PostOnWallCallback callback);

    public abstract void isGroupMember(String groupId, MCSGroupMemberCallback callback);

    public abstract void joinGroup(String groupId, MCSOperationCallback callback);

    public abstract void leaveGroup(String groupId, MCSOperationCallback callback);

    public abstract void sendInvite(MCSInvite invite, InviteCallback callback);

    public abstract void sendGameRequest(MCSInvite invite, InviteCallback callback);

    public abstract void sendGift(MCSGift gift, GiftCallback callback);

    public abstract void checkGifts(GiftCheckCallback callback);

    public interface LoginCallback {
        void onSuccess(MCSocial social);

        void onError(MCSocial social, MCSocialException e);
    }

    public interface UserCallback {
        void onSuccess(MCSocial social, MCSUser user);

        void onError(MCSocial social, MCSocialException e);
    }

    public interface UserIdsCallback {
        void onSuccess(MCSocial social, List<String> userIds);

        void onError(MCSocial social, MCSocialException e);
    }

    public interface UserListCallback {
        void onSuccess(MCSocial social, List<MCSUser> users);

        void onError(MCSocial social, MCSocialException e);
    }

    public interface PostOnWallCallback {
        void onSuccess(MCSocial social, MCSPost post);

        void onError(MCSocial social, MCSocialException e);
    }

    public interface InviteCallback {
        void onSuccess(MCSocial social, MCSInvite invite);

        void onError(MCSocial social, MCSocialException e);
    }

    public interface GiftCallback {
    }

    public interface GiftCheckCallback {
    }
}
