package com.my.mcsocial;

import org.json.JSONObject;

/**
 * A Facebook user, read from a Graph user object.
 */
class MCSFacebookUser extends MCSUser {

    MCSFacebookUser() {
        super(1);
    }

    /**
     * Facebook has no nick, so the name stands for it.
     */
    static MCSFacebookUser fromJsonObject(JSONObject json) {
        MCSFacebookUser user = new MCSFacebookUser();
        user.setId(json.optString("id"));
        String name = json.optString("name");
        user.setName(name, name, json.optString("first_name"), json.optString("last_name"), null);
        return user;
    }

    /**
     * The Graph picture URL, which serves the picture at the size asked.
     */
    @Override
    public String getAvatarUrl(int width, int height) {
        return "https://graph.facebook.com/" + userId() + "/picture?width=" + width + "&height=" + height;
    }
}
