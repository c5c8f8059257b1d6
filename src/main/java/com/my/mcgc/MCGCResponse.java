/*
 * Parses the API's JSON reply, an object with a status and, depending on it, data and an error
 * text, into status, payload and an MCGCException.
 */
package com.my.mcgc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from MCGC API.
 */
@SuppressWarnings("WeakerAccess,unused")
class MCGCResponse
{
    private int mStatus;
    private Object mData;
    private MCGCException mError;

    /**
     * An error text makes an MCGCException whose code is the status.
     */
    private MCGCResponse(int status, Object data, String errorDescription)
    {
        mStatus = status;
        mData = data;
        if (errorDescription != null) {
            mError = new MCGCException(status, errorDescription);
        }
    }

    JSONObject dataAsObject()
    {
        return mData instanceof JSONObject ? (JSONObject)mData : null;
    }

    JSONArray dataAsArray()
    {
        return mData instanceof JSONArray ? (JSONArray)mData : null;
    }

    /**
     * Any nonzero status, positive or negative, counts as an error.
     */
    boolean isError() {
        return mStatus != 0;
    }

    MCGCException getError()
    {
        return mError;
    }

    @Override
    public String toString()
    {
        return "MCGCServerResponse{"
            + "status="
            + mStatus
            + ", data="
            + mData
            + '}';
    }

    /**
     * Status 0 needs data, a positive status needs data and error, and a negative one needs error
     * only and keeps no data. Missing keys or invalid JSON are logged and give null, e.g.
     * {"status":0} without data returns null.
     */
    static MCGCResponse fromString(String content)
    {
        MCGCResponse response = null;
        try {
            JSONObject json = new JSONObject(content);
            int status = json.getInt("status");
            if (status == 0) {
                Object data = json.get("data");
                response = new MCGCResponse(status, data, null);
            } else if (status > 0) {
                Object data = json.get("data");
                String error = json.getString("error");
                response= new MCGCResponse(status, data, error);
            } else {
                String error = json.getString("error");
                response= new MCGCResponse(status, null, error);
            }
        } catch (JSONException ex) {
            MCGCLog.error("Fail to parse JSON from MCGC server!", ex);
        }
        return response;
    }
}
