package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

/**
 * The messages of each group of local pushes that are on screen (group 0: not grouped), kept in
 * the app's preferences. A group of two or more is shown as one notification, under the id of its
 * first push; it ends when the user clicks or dismisses it.
 */
final class MRGSPushNotificationGrouping {
    private final SharedPreferences preferences;

    private MRGSPushNotificationGrouping(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    static MRGSPushNotificationGrouping instance(Context context) {
        return new MRGSPushNotificationGrouping(context.getSharedPreferences("MRGSPushNotificationGrouping", Context.MODE_PRIVATE));
    }

    void add(int group, int notificationId, MRGSMap developerPayload, String message) {
        if (group == 0) {
            return;
        }
        try {
            JSONObject entry = entry(group);
            if (entry == null) {
                entry = new JSONObject().put("id", notificationId).put("messages", new JSONArray());
            }
            entry.getJSONArray("messages").put(message);
            preferences.edit().putString(String.valueOf(group), entry.toString()).apply();
        } catch (JSONException e) {
            MRGSLog.error("MRGSPushNotificationGrouping can't add to group " + group, e);
        }
    }

    boolean isGroupVisible(int group) {
        return getGroupMessages(group).size() > 1;
    }

    /** The id that the group's notification is posted under. */
    int getNotificationId(int group) {
        JSONObject entry = entry(group);
        return entry == null ? 0 : entry.optInt("id");
    }

    List<String> getGroupMessages(int group) {
        List<String> messages = new ArrayList<>();
        JSONObject entry = entry(group);
        JSONArray array = entry == null ? null : entry.optJSONArray("messages");
        for (int i = 0; array != null && i < array.length(); i++) {
            messages.add(array.optString(i));
        }
        return messages;
    }

    void remove(int group) {
        preferences.edit().remove(String.valueOf(group)).apply();
    }

    private JSONObject entry(int group) {
        String json = preferences.getString(String.valueOf(group), null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
