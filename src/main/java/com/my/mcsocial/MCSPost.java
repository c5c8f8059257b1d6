package com.my.mcsocial;

/**
 * A post for a wall. The caller fills the public fields; the network sets the social id and the
 * post id once it is published.
 */
public class MCSPost {

    public String message;
    public String name;
    public String caption;
    public String description;
    public String link;
    public String imageURL;

    private int mSocialId;
    private String mPostId;

    public String postId() {
        return mPostId;
    }

    void setSocialId(int socialId) {
        mSocialId = socialId;
    }

    void setId(String postId) {
        mPostId = postId;
    }
}
