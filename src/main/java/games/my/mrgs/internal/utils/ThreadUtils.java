package games.my.mrgs.internal.utils;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void invokeInBackground(Runnable runnable) {
        MRGSThreadUtil.invokeInBackground(runnable);
    }

    /**
     * Runs the task in the background and hands its result to the callback on the main thread:
     * empty when the task threw (or gave null).
     */
    public static <T> void invokeInBackground(final Callable<T> task, final Consumer<Optional<T>> callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            Optional<T> result;
            try {
                result = Optional.ofNullable(task.call());
            } catch (Exception e) {
                MRGSLog.error("Background task failed", e);
                result = Optional.empty();
            }
            final Optional<T> finalResult = result;
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(finalResult));
        });
    }
}
