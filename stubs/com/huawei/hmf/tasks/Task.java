// Stand-in for Huawei hmf tasks (com.huawei.hmf.tasks), part of HMS Core, which needs a Huawei device.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

/** A finished call: each listener hears its outcome on the main thread. */
public final class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
