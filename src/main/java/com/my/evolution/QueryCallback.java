/*
 * Callback pair for a query that yields string keys or an exception.
 */
package com.my.evolution;

abstract class QueryCallback {
    public abstract void onSuccess(String[] keys);
    public abstract void onError(Exception e);
}
