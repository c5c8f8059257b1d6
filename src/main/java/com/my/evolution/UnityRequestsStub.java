/*
 * Relays requests from Unity to a RequestDispatcher and sends the replies back. makeRequest parses
 * the JSON argument string and hands it to the dispatcher with the method name. Its
 * ResponseCallback wraps either the result or the error in a JSON envelope tagged with the request
 * id. sendResponse then delivers that envelope through UnityPlayer.UnitySendMessage to the object
 * and method that setCallbackHandler last stored.
 */
package com.my.evolution;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import global.utility.AppUtility;

import org.json.JSONException;
import org.json.JSONObject;

class UnityRequestsStub {
    private static final String TAG = "EvolutionMainActivity";

    private RequestDispatcher mDispatcher;
    private String mCallbackClassName;
    private String mCallbackFunctionName;

    public UnityRequestsStub(RequestDispatcher dispatcher) {
        mDispatcher = dispatcher;
    }

    public void setCallbackHandler(String className, String functionName) {
        mCallbackClassName = className;
        mCallbackFunctionName = functionName;
    }

    /**
     * The dispatcher never sees requestId; it is captured only so each reply can be matched to its
     * request on the Unity side. Any parse or dispatch exception is logged and dropped, so a
     * malformed argument string produces no reply at all.
     */
    public void makeRequest(final String methodName, final long requestId, String serializedArguments) {
        try {
            Log.d(TAG, "makeRequest invoked");
            Log.d(TAG, "methodName: " + methodName);
            Log.d(TAG, "requestId: " + requestId);
            Log.d(TAG, "serializedArguments: " + AppUtility.limitString(serializedArguments, 1024));
            JSONObject args = new JSONObject(serializedArguments);
            mDispatcher.invoke(methodName, args, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.d(TAG, "makeRequest.onSuccess, result: " + AppUtility.limitString(result.toString(), 1024));
                    try {
                        // A failure while building or sending the envelope is only logged here, so
                        // it never propagates back into the dispatcher that called onSuccess.
                        sendSuccessResponse(requestId, result);
                    }
                    catch(Exception e) {
                        Log.e(TAG, "makeRequest exception: " + e.toString());
                    }
                }

                @Override
                public void onError(Exception error) {
                    Log.w(TAG, "makeRequest.onError, error: " + error.toString());
                    try {
                        sendErrorResponse(requestId, error);
                    }
                    catch(Exception e) {
                        Log.e(TAG, "makeRequest exception: " + e.toString());
                    }
                }
            });
        }
        catch (Exception ex) {
            Log.e(TAG, "makeRequest exception: " + ex.toString());
            ex.printStackTrace();
        }
    }

    private void sendResponse(JSONObject response) {
        UnityPlayer.UnitySendMessage(mCallbackClassName, mCallbackFunctionName, response.toString());
    }

    /**
     * Builds a success envelope; for example, requestId 7 with result {"a":1} is sent as
     * {"requestId":7,"data":{"a":1}}.
     */
    private void sendSuccessResponse(long requestId, JSONObject result) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("requestId", requestId);
        response.put("data", result);

        Log.d(TAG, "sendSuccessResponse invoked");
        Log.d(TAG, "requestId: " + requestId);
        Log.d(TAG, "response: " + AppUtility.limitString(response.toString(), 1024));

        sendResponse(response);
    }

    private void sendErrorResponse(long requestId, Exception exception) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("requestId", requestId);
        // Only the exception message is sent; when getMessage() is null, org.json's put removes
        // the key, so the envelope then holds just "requestId".
        response.put("error", exception.getMessage());

        Log.d(TAG, "sendErrorResponse invoked");
        Log.d(TAG, "requestId: " + requestId);
        Log.d(TAG, "response: " + AppUtility.limitString(response.toString(), 1024));

        sendResponse(response);
    }
}
