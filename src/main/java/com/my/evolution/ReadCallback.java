package com.my.evolution;

/**
 * Callback pair delivering the bytes read and their count, or an exception.
 */
abstract class ReadCallback {
    public abstract void onSuccess(byte[] data, int totalBytesRead);
    public abstract void onError(Exception e);
}
