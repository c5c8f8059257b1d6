/*
 * Builds one signed call to the game API: an action and game id plus any added parameters, an md5
 * hash over them, then an HTTP GET or POST whose JSON reply becomes an MCGCResponse. Parameters
 * are collected first, then execute() signs, picks the method and sends on the calling thread.
 * executeWithCallback reports the outcome to the ResponseCallback as a response or an
 * MCGCException, and transport or parse failures become exceptions with ERROR_SEND_SERVER_REQUEST
 * or ERROR_PARSE_SERVER_RESPONSE.
 */
package com.my.mcgc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Web request to MCGC API.
 */
@SuppressWarnings("WeakerAccess,unused")
class MCGCRequest
{
    /**
     * Action names sent in the action parameter.
     */
    public static final String ACTION_AUTH = "auth";
    public static final String ACTION_USER_INFO = "user_info";
    public static final String ACTION_USER_CHANGE = "user_change";
    public static final String ACTION_ACHIEVEMENT_LIST = "achievement_list";
    public static final String ACTION_ACHIEVEMENT_SET = "achievement_set";
    public static final String ACTION_ACHIEVEMENT_DESCRIPTION_LIST = "achievement_artikul_list";
    public static final String ACTION_LEADERBOARDS_SCORE_LIST = "rating_user_list";
    public static final String ACTION_LEADERBOARDS_TOP_SCORE_LIST = "rating_top_list";
    public static final String ACTION_LEADERBOARD_DESCRIPTION_LIST = "rating_artikul_list";
    public static final String ACTION_LEADERBOARD_SET = "rating_set";
    public static final String ACTION_MATCH_LIST = "rounds_list";
    public static final String ACTION_MATCH_INFO = "round_info";
    public static final String ACTION_MATCH_FIRST_TURN = "round_first_turn";
    public static final String ACTION_MATCH_TURN = "round_turn";
    public static final String ACTION_MATCH_TURN_LIST = "round_turn_history";
    public static final String ACTION_MATCH_FINISH = "round_finish";
    public static final String ACTION_MATCH_READY = "round_ready";
    public static final String ACTION_MATCH_REQUEST_CREATE = "game_request_create";
    public static final String ACTION_MATCH_REQUEST_CANCEL = "game_request_cancel";
    public static final String ACTION_MATCH_REQUEST_SEARCH = "game_request_search";
    public static final String ACTION_MATCH_REQUEST_LIST = "game_request_list";
    public static final String ACTION_MATCH_REQUEST_CONFIRM = "game_request_confirm";
    public static final String ACTION_MATCH_REQUEST_STATUS = "game_request_status";
    public static final String ACTION_MATCH_REQUEST_DELETE = "game_request_delete";
    public static final String SAVE_UPDATE = "save_update";
    public static final String SAVE_COMMIT = "save_commit";

    /**
     * Default endpoint; the system property mcgc.api.url overrides it in buildUrl.
     */
    private static final String API_URL = "https://api.example/mcgc/api.php";

    /**
     * Query parameters; being Hashtables, both maps reject null names and values with a
     * NullPointerException.
     */
    private final Map<String, String> mGetParams = new Hashtable<>();
    private final Map<String, String> mPostParams = new Hashtable<>();

    private ResponseCallback mCallback;

    /**
     * Every request starts with action and game_id, so both are in the URL and in the signature.
     */
    MCGCRequest(String action)
    {
        mGetParams.put("action", action);
        mGetParams.put("game_id", String.valueOf(MCGC.gameId()));
    }

    /**
     * Adds a query parameter, overwriting any earlier value with that name; returns this for
     * chaining.
     */
    MCGCRequest putParam(String name, String value)
    {
        mGetParams.put(name, value);
        return this;
    }

    MCGCRequest putPostParam(String name, String value)
    {
        mPostParams.put(name, value);
        return this;
    }

    MCGCRequest setCallback(ResponseCallback callback)
    {
        mCallback = callback;
        return this;
    }

    /**
     * Signing must come first because it adds the hash to the query parameters that buildUrl
     * reads. Any POST parameter makes this a POST; otherwise it is a GET.
     */
    MCGCResponse execute() throws MCGCException
    {
        sign();
        return mPostParams.isEmpty() ? executeAsGet() : executeAsPost();
    }

    /**
     * Runs on the caller's thread; the callback gets the response with a null exception, or null
     * with the exception. A response may still report an API error through isError().
     */
    void executeWithCallback()
    {
        try {
            MCGCResponse response = execute();
            if (mCallback != null) {
                mCallback.onResponse(response, null);
            }
        } catch (MCGCException ex) {
            if (mCallback != null) {
                mCallback.onResponse(null, ex);
            }
        }
    }

    /**
     * Delivers a result without sending anything.
     */
    void invokeCallback(MCGCResponse response, MCGCException ex)
    {
        if (mCallback != null) {
            mCallback.onResponse(response, ex);
        }
    }

    /**
     * Signs all GET and POST parameters sorted by name, each written as name=value with no
     * separator, followed by the game secret, and stores the md5 as hash. For example action=auth
     * and game_id=7 give action=authgame_id=7 before the secret. If one name is in both maps, the
     * POST value is the one signed.
     */
    private void sign()
    {
        StringBuilder signString = new StringBuilder();

        SortedMap<String, String> sortedParams = new TreeMap<>();
        sortedParams.putAll(mGetParams);
        sortedParams.putAll(mPostParams);

        for (Map.Entry<String, String> kv : sortedParams.entrySet()) {
            signString.append(kv.getKey()).append("=").append(kv.getValue());
        }

        signString.append(MCGC.gameSecret());

        String hash = MCGCUtils.md5(signString.toString());
        mGetParams.put("hash", hash);
    }

    private String buildUrl()
    {
        StringBuilder url = new StringBuilder(System.getProperty("mcgc.api.url", API_URL) + "?");

        String delimiter = "";
        // Hashtable order is unspecified, so the query order varies; the signature does not depend
        // on it because sign() sorts.
        for (Map.Entry<String, String> e : mGetParams.entrySet()) {
            url.append(delimiter)
                .append(URLEncoder.encode(e.getKey()))
                .append("=")
                .append(URLEncoder.encode(e.getValue()));

            delimiter = "&";
        }

        return url.toString();
    }

    private MCGCResponse executeAsGet() throws MCGCException
    {
        String url = buildUrl();
        HttpGet httpRequest = new HttpGet(url);
        return getResponse(httpRequest);
    }

    /**
     * Query parameters, hash included, stay in the URL; only mPostParams go in the UTF-8 form
     * body.
     */
    private MCGCResponse executeAsPost() throws MCGCException
    {
        String url = buildUrl();
        HttpPost httpRequest = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<>(mPostParams.size());
        for (Map.Entry<String, String> param : mPostParams.entrySet()) {
            nameValuePairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new MCGCException(MCGCException.ERROR_SEND_SERVER_REQUEST, ex);
        }

        return getResponse(httpRequest);
    }

    /**
     * A failed transport gives ERROR_SEND_SERVER_REQUEST; a body fromString cannot parse gives
     * ERROR_PARSE_SERVER_RESPONSE.
     */
    private static MCGCResponse getResponse(HttpRequestBase httpRequest) throws MCGCException
    {
        MCGCResponse response = null;
        try {
            response = MCGCResponse.fromString(executeHttpRequest(httpRequest));
        } catch (IOException ex) {
            throw new MCGCException(MCGCException.ERROR_SEND_SERVER_REQUEST, ex);
        }
        if (response == null) {
            throw new MCGCException(MCGCException.ERROR_PARSE_SERVER_RESPONSE);
        }
        return response;
    }

    private static String executeHttpRequest(HttpRequestBase httpRequest) throws IOException
    {
        HttpEntity entity = HttpClientFactory.getHttpClient().execute(httpRequest).getEntity();
        // A reply without a body is treated as a transport failure.
        if (entity == null) {
            throw new IOException();
        }
        return inputStreamToString(entity.getContent());
    }

    /**
     * Decodes the whole stream as UTF-8 in chunks of up to 65536 chars until read returns -1, and
     * closes the reader even if reading fails.
     */
    private static String inputStreamToString(InputStream stream) throws IOException
    {
        char[] buffer = new char[65536];
        StringBuilder result = new StringBuilder();
        Reader reader = new InputStreamReader(stream, "utf-8");
        try {
            int read;
            do {
                read = reader.read(buffer, 0, 65536);
                if (read > 0) {
                    result.append(buffer, 0, read);
                }
            } while (read >= 0);
        } finally {
            reader.close();
        }
        return result.toString();
    }

    static interface ResponseCallback
    {
        public void onResponse(MCGCResponse response, MCGCException ex);
    }

    /**
     * Returns customClient when one is set, otherwise a new DefaultHttpClient for each call.
     */
    static class HttpClientFactory
    {
        static HttpClient customClient = null;
        static HttpClient getHttpClient()
        {
            if (customClient != null) {
                return customClient;
            }
            return new DefaultHttpClient();
        }
    }
}
