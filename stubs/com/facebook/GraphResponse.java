// Stand-in for the Facebook SDK's GraphResponse: a Graph answer, with a JSON object, a JSON array or
// an error.
package com.facebook;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    private final String rawResponse;
    private final JSONObject graphObject;
    private final JSONArray graphObjectArray;
    private final FacebookRequestError error;

    public GraphResponse(GraphRequest request, HttpURLConnection connection, String rawResponse, JSONObject graphObject) {
        this(rawResponse, graphObject, null, null);
    }

    public GraphResponse(GraphRequest request, HttpURLConnection connection, String rawResponse, JSONArray graphObjects) {
        this(rawResponse, null, graphObjects, null);
    }

    public GraphResponse(GraphRequest request, HttpURLConnection connection, FacebookRequestError error) {
        this(null, null, null, error);
    }

    private GraphResponse(String rawResponse, JSONObject graphObject, JSONArray graphObjectArray, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.graphObject = graphObject;
        this.graphObjectArray = graphObjectArray;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    public JSONArray getJSONArray() {
        return graphObjectArray;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        // The real class prints the connection's HTTP status; with no connection here, any error
        // shows as 400 and success as 200.
        return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + rawResponse + ", error: " + error + "}";
    }
}
