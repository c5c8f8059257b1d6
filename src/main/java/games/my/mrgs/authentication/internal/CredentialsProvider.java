package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in networks' tokens, one map each ("network", "token"), for the parts that load this
 * class by name (MyGames billing).
 */
public final class CredentialsProvider implements Provider<List<Map<String, String>>> {

    @Override
    public List<Map<String, String>> get() {
        List<Map<String, String>> credentials = new ArrayList<>();
        MRGSAccessToken token = AccessTokenStorage.createMyGamesStorageDefault().readToken("mygames");
        if (token != null) {
            Map<String, String> myGames = new HashMap<>();
            myGames.put("network", "mygames");
            myGames.put("token", token.getAccessToken());
            credentials.add(myGames);
        }
        return credentials;
    }
}
