/*
 * Holds a player's profile fields and linked social ids, converts them to and from the API's JSON
 * and request parameters, and offers static calls that load players, change the current player and
 * link a social account. Each static call builds an MCGCRequest, hands it to the current
 * MCGCSession, and turns the response into players or an MCGCException. Results reach the caller
 * through a UiHelper wrapper that reposts them to the main looper, so callbacks run on the UI
 * thread rather than on the thread that ran the request. Successful change and link calls also
 * store the returned player as the session's current player before notifying.
 */
package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains info about user&#x27;s character.
 */
@SuppressWarnings("WeakerAccess,unused")
public class MCGCPlayer
{
    /**
     * Marks a player not yet known; new instances start with it, but fromJSONObject falls back to
     * 0, not to this value, when the JSON has no id.
     */
    static final long NO_PLAYER_ID = -1;

    public long playerId = NO_PLAYER_ID;
    public String firstName = "";
    public String lastName = "";
    public String nick = "";
    public String email = "";
    public String locale = "";
    public MCGCPlayerGender gender = MCGCPlayerGender.UNKNOWN;
    public long birthday;
    public String avatarUrl = "";

    /**
     * Maps each social network to the ids linked there; as a Hashtable it rejects null keys and
     * null lists with a NullPointerException.
     */
    private final Map<MCGCSocial, List<String>> mSocials = new Hashtable<>();

    /**
     * Returns a new map so callers cannot add or remove entries on this player, but the lists
     * inside are the same objects the player holds.
     */
    public Map<MCGCSocial, List<String>> getSocials()
    {
        return new Hashtable<>(mSocials);
    }

    /**
     * Replaces all entries; a null map leaves the player with no socials rather than keeping the
     * old ones.
     */
    void setSocials(Map<MCGCSocial, List<String>> socials)
    {
        mSocials.clear();
        if (socials == null) {
            return;
        }
        mSocials.putAll(socials);
    }

    /**
     * Copies field by field; the socials map is new but its lists are shared with this player, so
     * editing a list through one shows in the other.
     */
    public MCGCPlayer copy()
    {
        MCGCPlayer player = new MCGCPlayer();

        player.playerId = this.playerId;
        player.firstName = this.firstName;
        player.lastName = this.lastName;
        player.nick = this.nick;
        player.email = this.email;
        player.locale = this.locale;
        player.gender = this.gender;
        player.birthday = this.birthday;
        player.avatarUrl = this.avatarUrl;
        player.mSocials.clear();
        player.mSocials.putAll(this.mSocials);

        return player;
    }

    /**
     * Writes the editable profile fields as query parameters; playerId and socials are not sent.
     * Gender goes as its numeric code and birthday as a decimal string, e.g. FEMALE with birthday
     * 0 gives gender=2 and birthday=0. Because the Hashtable behind putParam rejects nulls, every
     * String field must be non-null here.
     */
    void putIntoRequest(MCGCRequest request)
    {
        request.putParam("first_name", firstName);
        request.putParam("last_name", lastName);
        request.putParam("nick_name", nick);
        request.putParam("email", email);
        request.putParam("locale", locale);
        request.putParam("gender", String.valueOf(gender.toInt()));
        request.putParam("birthday", String.valueOf(birthday));
        request.putParam("avatar", avatarUrl);
    }

    /**
     * Builds a player from one API object; a null object yields a default player whose id stays
     * NO_PLAYER_ID, and absent fields fall back to empty strings, 0 or UNKNOWN. Under socials, a
     * key whose value is the array ["a", "b"] becomes a two-item list keyed by
     * MCGCSocial.fromString(key), while a key whose value is not an array is skipped.
     */
    static MCGCPlayer fromJSONObject(JSONObject json)
    {
        MCGCPlayer player = new MCGCPlayer();

        if (json != null) {
            player.playerId = json.optLong("id", 0);
            player.firstName = json.optString("first_name", "");
            player.lastName = json.optString("last_name", "");
            player.nick = json.optString("nick_name", "");
            player.email = json.optString("email", "");
            player.locale = json.optString("locale", "");
            player.gender = MCGCPlayerGender.fromInt(json.optInt("gender", 0));
            player.birthday = json.optLong("birthday", 0);
            player.avatarUrl = json.optString("avatar", "");

            JSONObject socialsObject = json.optJSONObject("socials");
            if (socialsObject != null) {
                Iterator<String> it = socialsObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    JSONArray value = socialsObject.optJSONArray(key);
                    if (value == null) {
                        continue;
                    }
                    List<String> list = new ArrayList<>(value.length());
                    for (int i = 0; i < value.length(); i++) {
                        // optString turns non-string items such as numbers into their string form,
                        // so the list keeps one entry per array item.
                        list.add(value.optString(i, ""));
                    }
                    player.mSocials.put(MCGCSocial.fromString(key), list);
                }
            }
        }

        return player;
    }

    /**
     * Loads the player whose id the current session reports; a null callback makes this a no-op
     * without any request.
     */
    public static void loadCurrentPlayer(PlayerLoadedCallback callback)
    {
        if (callback == null) {
            return;
        }
        loadPlayer(MCGCSession.currentSession().getCurrentPlayerId(), callback);
    }

    /**
     * Fetches one player through loadPlayers. An empty list maps to ERROR_NOT_FOUND, and a null
     * list passes the received exception on. The inner callback is itself reposted by the helper
     * in loadPlayers, so the result reaches playerCallback two main-looper hops after the response
     * arrives.
     */
    public static void loadPlayer(final long mcgcId, final PlayerLoadedCallback playerCallback)
    {
        if (playerCallback == null) {
            return;
        }
        // The null check above is what lets this helper skip its own null test.
        final PlayerLoadedCallbackUiHelper callback = new PlayerLoadedCallbackUiHelper(playerCallback);

        loadPlayers(
            Arrays.asList(mcgcId),
            new PlayerListCallback()
            {
                public void onLoaded(List<MCGCPlayer> players, MCGCException ex)
                {
                    if (players != null) {
                        if (players.size() > 0) {
                            callback.onLoaded(players.get(0), null);
                        } else {
                            callback.onLoaded(null, new MCGCException(
                                MCGCException.ERROR_NOT_FOUND,
                                String.format("User with '%d' not found", mcgcId))
                            );
                        }
                    } else {
                        callback.onLoaded(null, ex);
                    }
                }
            }
        );
    }

    /**
     * Requests info for all ids in one user_info call and parses every element of the returned
     * array in order; an element that is not an object becomes a default player. A null
     * playerListCallback still sends the request, and the helper then drops the result.
     */
    public static void loadPlayers(final List<Long> mcgcIds, final PlayerListCallback playerListCallback)
    {
        final PlayerListCallbackUiHelper callback = new PlayerListCallbackUiHelper(playerListCallback);
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_USER_INFO)
            .putParam("user_ids", MCGCUtils.listToString(mcgcIds, ","))
            .setCallback(new MCGCRequest.ResponseCallback() {
                public void onResponse(MCGCResponse response, MCGCException ex)
                {
                    if (response != null) {
                        if (response.isError()) {
                            callback.onLoaded(null, response.getError());
                        } else {
                            JSONArray jsonArray = response.dataAsArray();
                            List<MCGCPlayer> list = new ArrayList<>(jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(fromJSONObject(jsonArray.optJSONObject(i)));
                            }
                            callback.onLoaded(list, null);
                        }
                    } else {
                        callback.onLoaded(null, ex);
                    }
                }
            });
        MCGCSession.currentSession().performRequest(request);
    }

    /**
     * Sends the given player's editable fields as user_change. In read-only mode it reports
     * ERROR_NEED_WRITE_PERMISSIONS without sending anything. The fields are read when this is
     * called, so later edits to player do not reach the server.
     */
    public static void changeCurrentPlayerInfo(MCGCPlayer player, final ChangePlayerCallback changeCallback)
    {
        final MCGCSession session = MCGCSession.currentSession();
        final ChangePlayerCallbackUiHelper callback = new ChangePlayerCallbackUiHelper(changeCallback);

        if (MCGC.isReadOnly()) {
            callback.onChanged(null, new MCGCException(MCGCException.ERROR_NEED_WRITE_PERMISSIONS));
            return;
        }

        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_USER_CHANGE);
        player.putIntoRequest(request);
        request.setCallback(new MCGCRequest.ResponseCallback() {
            public void onResponse(MCGCResponse response, MCGCException ex)
            {
                if (response != null) {
                    if (response.isError()) {
                        callback.onChanged(null, response.getError());
                    } else {
                        MCGCPlayer player = fromJSONObject(response.dataAsObject());
                        // Updates the session before the callback is posted, so code in the
                        // callback sees the new current player.
                        session.setCurrentPlayer(player);
                        callback.onChanged(player, null);
                    }
                } else {
                    callback.onChanged(null, ex);
                }
            }
        });
        session.performRequest(request);
    }

    /**
     * Sends the auth parameters as an auth request for the current session; on success the
     * returned player becomes the session's current player and the callback gets a null exception.
     */
    public static void linkSocialToCurrentPlayer(MCGCAuthParams authParams, final LinkSocialCallback linkCallback)
    {
        final MCGCSession session = MCGCSession.currentSession();
        final LinkSocialCallbackUiHelper callback = new LinkSocialCallbackUiHelper(linkCallback);
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_AUTH);
        authParams.putIntoRequest(request);
        request.setCallback(new MCGCRequest.ResponseCallback() {
            public void onResponse(MCGCResponse response, MCGCException ex)
            {
                MCGCLog.verbose("linkSocialToCurrentPlayer response callback: response=%s, ex=%s", response, ex);

                if (response != null) {
                    if (response.isError()) {
                        callback.onLinked(response.getError());
                    } else {
                        MCGCPlayer player = fromJSONObject(response.dataAsObject());
                        session.setCurrentPlayer(player);
                        callback.onLinked(null);
                    }
                } else {
                    callback.onLinked(ex);
                }
            }
        });
        session.performRequest(request);
    }

    /**
     * Called with a player and a null exception on success; on failure the player is null.
     */
    public interface PlayerLoadedCallback
    {
        public void onLoaded(MCGCPlayer player, MCGCException ex);
    }

    public interface PlayerListCallback
    {
        public void onLoaded(List<MCGCPlayer> players, MCGCException ex);
    }

    public interface ChangePlayerCallback
    {
        public void onChanged(MCGCPlayer player, MCGCException ex);
    }

    public interface LinkSocialCallback
    {
        public void onLinked(MCGCException ex);
    }

    /**
     * Reposts each result to the main looper through a Handler made at construction, which needs
     * MCGC.appContext() to be available then.
     */
    private static class PlayerLoadedCallbackUiHelper implements PlayerLoadedCallback
    {
        private final PlayerLoadedCallback mCallback;
        private final Handler mMainHandler;

        PlayerLoadedCallbackUiHelper(PlayerLoadedCallback callback)
        {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        public void onLoaded(final MCGCPlayer player, final MCGCException ex)
        {
            mMainHandler.post(new Runnable() {
                public void run()
                {
                    mCallback.onLoaded(player, ex);
                }
            });
        }
    }

    private static class PlayerListCallbackUiHelper implements PlayerListCallback
    {
        private final PlayerListCallback mCallback;
        private final Handler mMainHandler;

        PlayerListCallbackUiHelper(PlayerListCallback callback)
        {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        /**
         * A null target drops the result here rather than posting a runnable that would throw on
         * the main thread.
         */
        public void onLoaded(final List<MCGCPlayer> players, final MCGCException ex)
        {
            if (mCallback == null) {
                return;
            }
            mMainHandler.post(new Runnable() {
                public void run()
                {
                    mCallback.onLoaded(players, ex);
                }
            });
        }
    }

    private static class ChangePlayerCallbackUiHelper implements ChangePlayerCallback
    {
        private final ChangePlayerCallback mCallback;
        private final Handler mMainHandler;

        ChangePlayerCallbackUiHelper(ChangePlayerCallback callback)
        {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        public void onChanged(final MCGCPlayer player, final MCGCException ex)
        {
            if (mCallback == null) {
                return;
            }
            mMainHandler.post(new Runnable() {
                public void run()
                {
                    mCallback.onChanged(player, ex);
                }
            });
        }
    }

    private static class LinkSocialCallbackUiHelper implements LinkSocialCallback
    {
        private final LinkSocialCallback mCallback;
        private final Handler mMainHandler;

        LinkSocialCallbackUiHelper(LinkSocialCallback callback)
        {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        public void onLinked(final MCGCException ex)
        {
            if (mCallback == null) {
                return;
            }
            mMainHandler.post(new Runnable() {
                public void run()
                {
                    mCallback.onLinked(ex);
                }
            });
        }
    }
}
