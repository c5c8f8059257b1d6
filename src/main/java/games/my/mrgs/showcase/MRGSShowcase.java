package games.my.mrgs.showcase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.showcase.internal.MRGSShowcaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The showcase of the publisher's other games: its items come from the MRGS server when MRGService
 * starts (internal.MRGSShowcaseModule); items the user hasn't seen are new, and their count goes to
 * the listener. showContent opens the showcase screen, after which its items are seen.
 */
public final class MRGSShowcase {
    public static final String ACTION = "GetShowcase";
    private static final String PREFS = "mrgs_showcase";
    private static final String SEEN = "seen";
    private static final MRGSShowcase INSTANCE = new MRGSShowcase();

    private final List<MRGSMap> items = new ArrayList<>();
    private OnNewContentListener listener;

    public interface OnNewContentListener {
        void onNewContent(int count);
    }

    private MRGSShowcase() {
    }

    public static MRGSShowcase getInstance() {
        return INSTANCE;
    }

    /** The listener hears the count of new items when they arrive (at once if some are known). */
    public void setNewContentListener(OnNewContentListener listener) {
        this.listener = listener;
        notifyNewContent();
    }

    /** Asks the server for the showcase's items. */
    public void loadContent() {
        MRGSTransferManager.registerHandler(ACTION, new MRGSTransferManager.ResponseHandler() {
            @Override
            public void onResponse(MRGSMap request, MRGSMap response) {
                Object list = response.getFromPath("response", "items");
                synchronized (items) {
                    items.clear();
                    if (list instanceof MRGSList) {
                        for (Object item : (MRGSList) list) {
                            if (item instanceof MRGSMap) {
                                items.add((MRGSMap) item);
                            }
                        }
                    }
                }
                notifyNewContent();
            }

            @Override
            public void onFailure(MRGSMap request, int code, String message) {
                MRGSLog.error("MRGSShowcase: content not loaded: " + code + " " + message);
            }
        });
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", ACTION))
                .addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true)));
    }

    /** The items as the server gave them: "id", "title", "url". */
    public List<MRGSMap> getItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    /** Opens the showcase screen over the current activity; its items are seen from then on. */
    public void showContent() {
        Activity activity = MRGService.getInstance().getCurrentActivity();
        Context context = activity != null ? activity : MRGService.getAppContext();
        Intent intent = new Intent(context, MRGSShowcaseActivity.class);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        Set<String> seen = new HashSet<>(prefs().getStringSet(SEEN, new HashSet<>()));
        for (MRGSMap item : getItems()) {
            seen.add(item.get("id", ""));
        }
        prefs().edit().putStringSet(SEEN, seen).apply();
    }

    private void notifyNewContent() {
        final OnNewContentListener current = listener;
        if (current == null || MRGService.getAppContext() == null) {
            return;
        }
        Set<String> seen = prefs().getStringSet(SEEN, new HashSet<>());
        int count = 0;
        for (MRGSMap item : getItems()) {
            if (!seen.contains(item.get("id", ""))) {
                count++;
            }
        }
        if (count > 0) {
            final int newItems = count;
            new Handler(Looper.getMainLooper()).post(() -> current.onNewContent(newItems));
        }
    }

    private static SharedPreferences prefs() {
        return MRGService.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
