package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

/**
 * An invite or game request. The caller sets the message, whether to offer only people who don't
 * play yet (nonUsers), and may add ids to userIdsToInvite(); the network fills in who was invited.
 */
public class MCSInvite {

    public String message;
    public boolean nonUsers;

    private final List<String> mUserIdsToInvite = new ArrayList<String>();
    private List<String> mInvitedUserIds = new ArrayList<String>();
    private int mSocialId;

    /**
     * The ids to invite; the list itself, so the caller adds to it.
     */
    public List<String> userIdsToInvite() {
        return mUserIdsToInvite;
    }

    public List<String> invitedUserIds() {
        return mInvitedUserIds;
    }

    void setSocialId(int socialId) {
        mSocialId = socialId;
    }

    void setInvitedUserIds(List<String> userIds) {
        mInvitedUserIds = userIds;
    }
}
