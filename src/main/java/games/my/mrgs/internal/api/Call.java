/*
 * Binds one HttpRequest to the RestClient that will send it. execute() blocks the calling thread
 * on client.send. enqueue() runs that same send on a background thread and reports the result to a
 * Callback.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;

/** One request, ready to send: execute() on the calling thread, enqueue() in the background. */
public final class Call {
    private final RestClient client;
    private final HttpRequest request;

    Call(RestClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    public HttpRequest request() {
        return request;
    }

    public HttpResponse execute() throws IOException {
        return client.send(request);
    }

    public void enqueue(final Callback callback) {
        // The callback runs on the background thread, not the caller's.
        MRGSThreadUtil.invokeInBackground(() -> {
            HttpResponse response;
            try {
                response = execute();
            } catch (IOException e) {
                callback.onFailure(this, e);
                // Returning here means a failed call reaches onFailure only; exceptions other than
                // IOException are not caught.
                return;
            }
            callback.onResponse(this, response);
        });
    }
}
