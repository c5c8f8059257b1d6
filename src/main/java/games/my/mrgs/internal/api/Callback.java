package games.my.mrgs.internal.api;

import java.io.IOException;

/** Hears the end of an enqueued call, on a background thread. */
public interface Callback {
    /** The server couldn't be reached or the answer couldn't be read. */
    void onFailure(Call call, IOException e);

    /** The server answered (with any status). */
    void onResponse(Call call, HttpResponse response);
}
