package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

/**
 * Gathers a result asynchronously and hands it, or the error that stopped it, to the callback.
 */
public interface Collector<T> {

    void collect(ResultCallback<T> callback);

    interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailed(MRGSError error);
    }
}
