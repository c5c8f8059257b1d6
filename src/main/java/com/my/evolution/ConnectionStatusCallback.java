package com.my.evolution;

/**
 * Abstract callback whose subclasses receive an integer status through onStatusChanged.
 */
abstract class ConnectionStatusCallback {
    public abstract void onStatusChanged(int status);
}
