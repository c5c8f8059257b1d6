package games.my.mrgs.coppa.internal.api;

/** The answer of a COPPA request, on a background thread. */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Exception e);
}
