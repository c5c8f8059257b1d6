package com.my.evolution;

/**
 * Callback pair giving a resolved path on the device, or an exception.
 */
abstract class ResolveCallback {
    public abstract void onSuccess(final String pathOnDevice);

    public abstract void onError(Exception e);
}
