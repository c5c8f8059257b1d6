package com.my.evolution;

import org.json.JSONObject;

/**
 * Callback pair delivering a JSON result or an exception, as used by RequestDispatcher.
 */
abstract class ResponseCallback {
    public abstract void onSuccess(JSONObject result);
    public abstract void onError(Exception e);

}
