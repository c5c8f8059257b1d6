/*
 * Keeps one lazily created tracker that looks up the MRGS social class once, by reflection, in its
 * constructor. sendUserInfo packs the network id, the user's fields and any access token into a
 * Bundle and calls setUserInfo on that class; any failure there is logged, not thrown. The other
 * track methods only write to the log.
 */
package com.my.mcsocial;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Tells MRGS what the networks do, as MCGC's tracker does: the user's info goes to
 * ru.mail.mrgservice.MRGSSocial.setUserInfo(Bundle) when that class is present; the other events
 * are logged.
 */
class MCSocialTracker {

    private static MCSocialTracker mInstance;
    /**
     * Null when the lookup failed; sendUserInfo then returns before building anything.
     */
    private final Class<?> mReceiver;

    private MCSocialTracker() {
        Class<?> receiver;
        try {
            receiver = Class.forName("ru.mail.mrgservice.MRGSSocial");
        } catch (Exception ex) {
            // A missing class is logged at verbose level, not as an error.
            MCSLog.v("Fail to send social info to MRGS (Probably MRGS does not exist): %s", ex.getMessage());
            receiver = null;
        }
        mReceiver = receiver;
    }

    static synchronized MCSocialTracker instance() {
        if (mInstance == null) {
            mInstance = new MCSocialTracker();
        }
        return mInstance;
    }

    void trackLogin(MCSocial social) {
        MCSLog.v("Login to social %d", social.socialId());
    }

    void sendUserInfo(MCSocial social, MCSUser user) {
        if (mReceiver == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("social", String.valueOf(social.socialId()));
        bundle.putString("userId", user.userId());
        bundle.putString("name", user.displayName());
        bundle.putString("avatarUrl", user.getAvatarUrl(128, 128));
        bundle.putString("gender", user.gender());
        MCSAuthInfo authInfo = social.getAuthInfo();
        // The bundle has no accessToken key when the network returns no auth info.
        if (authInfo != null) bundle.putString("accessToken", authInfo.accessToken());
        try {
            // The method is looked up again on each send; the null target below makes it a static
            // call.
            Method setUserInfoMethod = mReceiver.getMethod("setUserInfo", Bundle.class);
            setUserInfoMethod.invoke(null, bundle);
        } catch (Exception ex) {
            MCSLog.error("Fail to send social user info to MRGS", ex);
        }
    }

    /**
     * @param friendIds the ids, or null when only the count is known
     */
    void sendFriends(MCSocial social, int count, List<String> friendIds) {
        MCSLog.v("Social %d: %d friends", social.socialId(), count);
    }

    void trackInvite(MCSocial social, MCSInvite invite) {
        MCSLog.v("Social %d: invite sent to %s", social.socialId(), invite.invitedUserIds());
    }
}
