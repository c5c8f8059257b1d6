package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The queue of requests to the MRGS server. A request is a map: "GET" holds the "action" and the
 * query params, "POST" the form params, "SENDING_PARAMS" how to send it: with "SEND_NOW" true the
 * queue is sent at once, else within SEND_DELAY_SECONDS or when the app goes to the background.
 * ("SECURE" requests go to the host as set: https unless the mrgs.host setting says otherwise.)
 * <p>
 * Each request is POSTed, in order, to MRGSHost.sdkApi(appId), signed with the app's secret (see
 * HostProvider). Its answer goes to the ResponseHandler registered for its action, on the sending
 * thread: onResponse with the answer's JSON object, or onFailure with the HTTP status (or
 * ERROR_NETWORK) when the server can't be reached, refuses or gives no JSON object.
 */
public final class MRGSTransferManager {
    public static final int ERROR_NETWORK = -1;
    public static final long SEND_DELAY_SECONDS = 15;

    /** The part of the SDK that asked: hears the answers to the requests of one action. */
    public interface ResponseHandler {
        /** request is the map as queued (with its SENDING_PARAMS). */
        void onResponse(MRGSMap request, MRGSMap response);

        void onFailure(MRGSMap request, int code, String message);
    }

    private static final List<MRGSMap> BUFFER = new ArrayList<>();
    private static final Map<String, ResponseHandler> HANDLERS = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService SENDER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MRGSTransferManager");
        thread.setDaemon(true);
        return thread;
    });
    private static ScheduledFuture<?> scheduledFlush;

    private MRGSTransferManager() {
    }

    /** Routes the answers of this action to the handler (one handler per action; the last wins). */
    public static void registerHandler(String action, ResponseHandler handler) {
        HANDLERS.put(action, handler);
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    public static void addToSendingBuffer(MRGSMap request) {
        if (MRGSStringUtils.isEmpty(action(request))) {
            MRGSLog.error("MRGSTransferManager: request without GET action dropped: " + request);
            return;
        }
        synchronized (BUFFER) {
            BUFFER.add(request);
        }
        Object sending = request.get("SENDING_PARAMS");
        if (sending instanceof MRGSMap && ((MRGSMap) sending).get("SEND_NOW", false)) {
            flush();
        } else {
            scheduleFlush();
        }
    }

    /** Sends what is queued, in order; kept until MRGService has started. */
    public static void flush() {
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }
        final List<MRGSMap> batch;
        synchronized (BUFFER) {
            if (scheduledFlush != null) {
                scheduledFlush.cancel(false);
                scheduledFlush = null;
            }
            batch = new ArrayList<>(BUFFER);
            BUFFER.clear();
        }
        if (!batch.isEmpty()) {
            SENDER.execute(() -> {
                for (MRGSMap request : batch) {
                    send(request);
                }
            });
        }
    }

    private static void scheduleFlush() {
        synchronized (BUFFER) {
            if (scheduledFlush == null) {
                scheduledFlush = SENDER.schedule(MRGSTransferManager::flush, SEND_DELAY_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    private static void send(MRGSMap request) {
        String action = action(request);
        ResponseHandler handler = HANDLERS.get(action);
        try {
            HttpResponse response = TransferManager.getClient().newCall(toHttp(request)).execute();
            MRGSMap answer = response.isSuccessful() ? MRGSJson.mapWithString(response.body()) : null;
            MRGSLog.vp("MRGS " + action + " answered " + response.code() + ": " + response.body());
            if (answer == null) {
                String body = response.body();
                fail(handler, request, response.code(), MRGSStringUtils.isEmpty(body) ? response.message() : body);
            } else if (handler != null) {
                handler.onResponse(request, answer);
            }
        } catch (IOException e) {
            fail(handler, request, ERROR_NETWORK, String.valueOf(e));
        } catch (RuntimeException e) {
            MRGSLog.error("MRGSTransferManager: " + action + " failed", e);
        }
    }

    private static void fail(ResponseHandler handler, MRGSMap request, int code, String message) {
        MRGSLog.error("MRGS " + action(request) + " failed: " + code + " " + message);
        if (handler != null) {
            handler.onFailure(request, code, message);
        }
    }

    private static HttpRequest toHttp(MRGSMap request) {
        MRGSMap get = new MRGSMap((Map<?, ?>) request.get("GET"));
        if (!get.containsKey("deviceId")) {
            get.put("deviceId", DeviceUtils.getDeviceIdBlocking());
        }
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (userId != null && !get.containsKey("userId")) {
            get.put("userId", userId);
        }
        Object post = request.get("POST");
        String body = post instanceof Map ? MRGS.formatForHTTP((Map<?, ?>) post, null) : "";
        String url = MRGServiceImpl.getInstance().getHost().sdkApi(MRGSApplication.getInstance().getAppId());
        return new HttpRequest.Builder()
                .url(url + "?" + MRGS.formatForHTTP(get, null))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, body))
                .build();
    }

    private static String action(MRGSMap request) {
        Object get = request == null ? null : request.get("GET");
        Object action = get instanceof Map ? ((Map<?, ?>) get).get("action") : null;
        return action == null ? null : String.valueOf(action);
    }
}
