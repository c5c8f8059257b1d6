/*
 * Abstract callback reporting a write outcome: success, or failure with an exception.
 */
package com.my.evolution;

abstract class WriteCallback {
    public abstract void onSuccess();
    public abstract void onError(Exception ex);
}
