package com.my.evolution;

import org.json.JSONObject;

/**
 * Contract for sending a named command with a JSON payload, answered through a ResponseCallback.
 */
abstract class RequestDispatcher {
    public abstract void invoke(String command, JSONObject json, ResponseCallback callback);

}
