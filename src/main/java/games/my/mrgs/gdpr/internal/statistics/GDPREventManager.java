/*
 * Each event is saved to the stored queue before it is posted. A successful response removes it by
 * id, while a failed request or an unsuccessful status leaves it queued for resendUnsentEvents.
 * Events go as URL-encoded form fields to gdpr/event/ on the MRGS host. The queue changes in send
 * and remove run under one class-wide lock, so their read-modify-write steps do not interleave
 * across instances or callbacks.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

/**
 * Tells the MRGS server that the agreement was shown ("open") or accepted ("accept"). Each event is
 * kept in the "mrgsgdpr_events" preferences until the server has it, and resendUnsentEvents sends
 * the ones kept.
 */
public class GDPREventManager {
    private static final String PREFS = "mrgsgdpr_events";
    private static final String KEY_UNSENT = "unsent";

    /**
     * Open events carry an empty country and advertising false.
     */
    public void sendOpenAgreementEvent(String projectId, int version) {
        send(event("open", projectId, version, null, false));
    }

    public void sendAcceptAgreementEvent(String projectId, int version, String country, boolean advertising) {
        send(event("accept", projectId, version, country, advertising));
    }

    /**
     * Posts every stored entry as it stands and changes nothing here; each entry leaves the queue
     * only when its own post succeeds.
     */
    public void resendUnsentEvents() {
        JSONArray unsent = unsent();
        for (int i = 0; i < unsent.length(); i++) {
            post(unsent.optJSONObject(i));
        }
    }

    /**
     * The random UUID id is what remove matches on; time is Unix seconds, and a null country
     * becomes an empty string.
     */
    private JSONObject event(String type, String projectId, int version, String country, boolean advertising) {
        try {
            return new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type)
                    .put("project_id", projectId).put("version", version).put("country", country == null ? "" : country)
                    .put("advertising", advertising).put("time", System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            // The keys are constants and the values are strings, ints, longs and booleans, so put
            // failing here is unexpected and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private void send(JSONObject event) {
        // Storing first means the event outlives a process that dies before the server answers.
        synchronized (GDPREventManager.class) {
            JSONArray unsent = unsent();
            unsent.put(event);
            save(unsent);
        }
        // The post runs outside the lock, so the network call never holds it.
        post(event);
    }

    private void post(JSONObject event) {
        StringBuilder form = new StringBuilder();
        for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The fields are joined as key=value with & between them and the values
            // percent-encoded, e.g. type=accept&version=2&advertising=true.
            form.append(form.length() == 0 ? "" : "&").append(key).append('=').append(Uri.encode(event.optString(key)));
        }
        String url = MRGServiceImpl.getInstance().getHost().getMRGSHost() + "gdpr/event/";
        HttpRequest request = new HttpRequest.Builder().url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, form.toString())).build();
        TransferManager.requestAsync(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MRGSLog.d("MRGSGDPR event kept for later: " + e);
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                // Only success drops the event, and only the entry with the id that event gave it.
                if (response.isSuccessful()) {
                    remove(event.optString("id"));
                } else {
                    MRGSLog.d("MRGSGDPR event kept for later: HTTP " + response.code());
                }
            }
        });
    }

    /**
     * Rebuilds the queue without every entry of this id; an unknown id leaves it unchanged.
     */
    private void remove(String id) {
        synchronized (GDPREventManager.class) {
            JSONArray unsent = unsent();
            JSONArray left = new JSONArray();
            for (int i = 0; i < unsent.length(); i++) {
                if (!id.equals(unsent.optJSONObject(i).optString("id"))) {
                    left.put(unsent.optJSONObject(i));
                }
            }
            save(left);
        }
    }

    private JSONArray unsent() {
        try {
            // An absent key reads as an empty array, and unparseable stored text also gives an
            // empty queue, which the next save overwrites.
            return new JSONArray(prefs().getString(KEY_UNSENT, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void save(JSONArray unsent) {
        // commit writes synchronously, so the queue is on disk before send goes on to post.
        prefs().edit().putString(KEY_UNSENT, unsent.toString()).commit();
    }

    private static SharedPreferences prefs() {
        return MRGService.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
