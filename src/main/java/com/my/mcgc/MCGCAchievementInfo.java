/*
 * Achievement metadata record: id, hidden and repeatable flags, points, and a Description per
 * language key, plus static loaders that keep the local database filled. Data comes either from
 * the bundled "achievements.mcgc" asset or from a server request. Both paths parse a JSON array
 * through fromJsonArray and fromJsonObject, then store the list through MCGCDatabaseHelper, which
 * load reads back. A server load records its time, and fetchFromServer skips the request without a
 * valid session or while that stamp is less than a day old.
 */
package com.my.mcgc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCGCAchievementInfo {

    private String mAchievementId;
    private boolean mHidden;
    private boolean mRepeatable;
    private int mPoints;
    /**
     * Language key to localized texts; Hashtable rejects null keys and values.
     */
    private final Map<String, Description> mDescription;

    MCGCAchievementInfo() {
        mDescription = new Hashtable<>();
    }

    public String achievementId() {
        return mAchievementId;
    }

    void setAchievementId(String achievementId) {
        mAchievementId = achievementId;
    }

    public boolean isHidden() {
        return mHidden;
    }

    void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public boolean isRepeatable() {
        return mRepeatable;
    }

    void setRepeatable(boolean repeatable) {
        mRepeatable = repeatable;
    }

    public int points() {
        return mPoints;
    }

    void setPoints(int points) {
        mPoints = points;
    }

    /**
     * Returns the live map, so changes made by a caller alter this object.
     */
    public Map<String, Description> description() {
        return mDescription;
    }

    public Description getDescription(String language) {
        // Never returns null: an unknown language yields a fresh Description whose fields are all
        // null.
        return mDescription.containsKey(language) ? mDescription.get(language) : new Description();
    }

    void putDescription(String language, Description description) {
        mDescription.put(language, description);
    }

    public static List<MCGCAchievementInfo> load() {
        return MCGCDatabaseHelper.readAchievementInfoList();
    }

    static void loadFromResources() {
        final String json = MCGCUtils.getAssetsFile("achievements.mcgc");
        // A missing or empty asset writes nothing; a parse error is logged at verbose level and
        // swallowed.
        if (json != null && json.length() > 0) {
            try {
                MCGCDatabaseHelper.writeAchievementInfoList(fromJsonArray(new JSONArray(json)));
            } catch (JSONException e) {
                MCGCLog.verbose("Fail to load achievement list from resources: %s", e);
            }
        }
    }

    static void loadFromServerSync() throws MCGCException {
        final JSONArray array = new MCGCRequest(MCGCRequest.ACTION_ACHIEVEMENT_DESCRIPTION_LIST).execute().dataAsArray();
        final List<MCGCAchievementInfo> result = fromJsonArray(array);
        MCGCDatabaseHelper.writeAchievementInfoList(result);
        // The timestamp is set only after the list is written, so a failed request leaves the
        // cache counted as stale.
        MCGCPreferences.instance().setAchievementInfoListUpdateTime(MCGCUtils.unixTimestamp());
    }

    private static List<MCGCAchievementInfo> fromJsonArray(JSONArray array) {
        final List<MCGCAchievementInfo> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for an element that is not an object, and fromJsonObject
            // turns it into a blank entry, so the list is always as long as the array.
            result.add(fromJsonObject(array.optJSONObject(i)));
        }
        return result;
    }

    private static MCGCAchievementInfo fromJsonObject(JSONObject object) {
        final MCGCAchievementInfo info = new MCGCAchievementInfo();
        if (object != null) {
            info.mAchievementId = object.optString("code");
            // optString returns "" for a missing key, and the flags are true only for exactly 1,
            // so "hidden":2 reads as false. Points come from the singular key "point".
            info.mHidden = object.optInt("hidden") == 1;
            info.mRepeatable = object.optInt("repeatable") == 1;
            info.mPoints = object.optInt("point");
            final JSONObject description = object.optJSONObject("description");
            if (description != null) {
                final Iterator<String> iter = description.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    info.mDescription.put(key, Description.fromJsonObject(description.optJSONObject(key)));
                }
            }
        }
        return info;
    }

    static void fetchFromServer() {
        final MCGCSession session = MCGCSession.currentSession();
        // The server is contacted only with a valid session and a stale cache; the request then
        // runs in the background, and its failure is only logged.
        if (session != null && session.isValid() && !isCachedDataValid()) {
            MCGCThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        MCGCAchievementInfo.loadFromServerSync();
                        MCGCLog.verbose("Achievement's info list has been fetched successfully");
                    } catch (MCGCException e) {
                        MCGCLog.verbose("Fail to fetch achievement's info list: %s", e);
                    }
                }
            });
        }
    }

    private static boolean isCachedDataValid() {
        // Every 24 hours
        long update = MCGCPreferences.instance().getAchievementInfoListUpdateTime();
        // Compares seconds; for example, with the last update at 1000, the cache is valid at 87399
        // (a difference of 86399) and stale from 87400.
        return MCGCUtils.unixTimestamp() - update < 24 * 60 * 60;
    }

    public static final class Description {
        private String mTitle;
        private String mDescriptionPre;
        private String mDescriptionPost;
        private String mIconUrl;

        /**
         * Instances are created only by fromJsonObject and getDescription.
         */
        private Description() {
        }

        public String title() {
            return mTitle;
        }

        public String descriptionPre() {
            return mDescriptionPre;
        }

        public String descriptionPost() {
            return mDescriptionPost;
        }

        public String iconUrl() {
            return mIconUrl;
        }

        JSONObject toJsonObject() throws JSONException {
            final JSONObject json = new JSONObject();
            // Uses the same keys that fromJsonObject reads, so descriptions survive a round trip
            // through the database; a null field is dropped by put and comes back as "".
            json.put("title", mTitle);
            json.put("description_pre", mDescriptionPre);
            json.put("description_post", mDescriptionPost);
            json.put("icon", mIconUrl);
            return json;
        }

        static Description fromJsonObject(JSONObject json) {
            final Description description = new Description();
            if (json != null) {
                description.mTitle = json.optString("title");
                description.mDescriptionPre = json.optString("description_pre");
                description.mDescriptionPost = json.optString("description_post");
                description.mIconUrl = json.optString("icon");
            }
            return description;
        }
    }
}
