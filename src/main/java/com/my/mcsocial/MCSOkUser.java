package com.my.mcsocial;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * An Odnoklassniki user, read from a user object of the REST API (the fields that
 * MCSOdnoklassniki asks for).
 */
class MCSOkUser extends MCSUser {

    private static final String[] PICTURES = {"pic50x50", "pic128x128", "pic190x190", "pic640x480"};

    // Picture URLs by width, from the picture fields that the user has
    private final TreeMap<Integer, String> mPictures = new TreeMap<Integer, String>();

    private MCSOkUser() {
        super(3);
    }

    /**
     * Odnoklassniki has no nick, so the name stands for it. A birthday may come without the year
     * ("MM-DD").
     */
    static MCSOkUser fromJsonObject(JSONObject json) {
        MCSOkUser user = new MCSOkUser();
        user.setId(json.optString("uid"));
        String name = json.optString("name");
        user.setName(name, name, json.optString("first_name"), json.optString("last_name"), null);
        user.setGender(json.optString("gender"));
        String[] date = json.optString("birthday").split("-");
        if (date.length == 3) user.setBirthDate(new MCSDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2])));
        else if (date.length == 2) user.setBirthDate(new MCSDate(0, Integer.parseInt(date[0]), Integer.parseInt(date[1])));
        JSONObject location = json.optJSONObject("location");
        if (location != null) user.setLocation(location.optString("city"));
        for (String picture : PICTURES) {
            if (json.has(picture)) user.mPictures.put(Integer.valueOf(picture.substring(3, picture.indexOf('x'))), json.optString(picture));
        }
        return user;
    }

    /**
     * The smallest picture at least as wide as asked, else the largest; "" when the user has none.
     */
    @Override
    public String getAvatarUrl(int width, int height) {
        Map.Entry<Integer, String> picture = mPictures.ceilingEntry(width);
        if (picture == null) picture = mPictures.lastEntry();
        return picture == null ? "" : picture.getValue();
    }
}
