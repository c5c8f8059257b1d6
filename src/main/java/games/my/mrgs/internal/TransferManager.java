package games.my.mrgs.internal;

import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.RestClient;

/**
 * Direct HTTP calls (to the MRGS server or elsewhere), answered on a background thread.
 */
public final class TransferManager {
    private static final RestClient CLIENT = new RestClient(30000, 30000);

    private TransferManager() {
    }

    public static RestClient getClient() {
        return CLIENT;
    }

    public static void requestAsync(HttpRequest request, Callback callback) {
        CLIENT.newCall(request).enqueue(callback);
    }
}
