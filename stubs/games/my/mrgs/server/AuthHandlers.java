// Stand-in for the MRGS back end's MyGames sign-in (pub/mygamesauth.php) and the MyGames account
// behind it: the login page's redirect, token refresh and the user, for the one local test user.
package games.my.mrgs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The browser comes to pub/mygamesauth.php with the account site's answer (code or error) and is
 * sent on to pub/mygamesloginsuccess.php with the tokens (or the error), over https or, with
 * support_scheme=1, the app's mygms-BUNDLE_ID scheme. The SDK then asks the same page to refresh a
 * token (refresh_token=; each is good once) or for the user (access_token=). Tokens live in memory.
 */
final class AuthHandlers {
    static final String USER_ID = "mygames-local-1";
    static final String NICK = "Local Player";
    private static final int EXPIRES_IN = 3600;
    private static final Map<String, Long> ACCESS_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> REFRESH_TOKENS = new ConcurrentHashMap<>();

    private AuthHandlers() {
    }

    static void register() {
        MRGSServer.publicPath("/pub/mygamesauth.php", AuthHandlers::auth);
        MRGSServer.files("/pub/mygamesavatar.png", request -> avatar(request.query("id")));
    }

    private static JSONObject auth(MRGSServer.Request request) throws JSONException {
        if (request.query("code") != null || request.query("error") != null) {
            String page = ("1".equals(request.query("support_scheme")) ? "mygms-" + request.query("bundle_id") + "://" : "https://")
                    + MRGSServer.url().substring("http://".length()) + "pub/mygamesloginsuccess.php?state=" + encode(request.query("state"));
            if (request.query("error") != null) {
                throw new MRGSServer.Redirect(page + "&error=" + encode(request.query("error")));
            }
            JSONObject tokens = tokens();
            throw new MRGSServer.Redirect(page + "&access_token=" + tokens.getString("access_token")
                    + "&refresh_token=" + tokens.getString("refresh_token") + "&expires_in=" + EXPIRES_IN);
        }
        String refreshToken = request.query("refresh_token");
        if (refreshToken != null) {
            return REFRESH_TOKENS.remove(refreshToken) == null ? error("invalid refresh token")
                    : tokens().put("user", user());
        }
        Long expiry = ACCESS_TOKENS.get(String.valueOf(request.query("access_token")));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return error("invalid access token");
        }
        return new JSONObject().put("user", user());
    }

    private static JSONObject tokens() throws JSONException {
        String accessToken = "mg-at-" + UUID.randomUUID();
        String refreshToken = "mg-rt-" + UUID.randomUUID();
        ACCESS_TOKENS.put(accessToken, System.currentTimeMillis() + EXPIRES_IN * 1000L);
        REFRESH_TOKENS.put(refreshToken, true);
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).put("expires_in", EXPIRES_IN);
    }

    private static JSONObject user() throws JSONException {
        return new JSONObject().put("id", USER_ID).put("nick", NICK)
                .put("avatar", MRGSServer.url() + "pub/mygamesavatar.png?id=" + USER_ID);
    }

    /** The user's avatar: a square of one colour, made from the user id. */
    private static byte[] avatar(String userId) {
        if (!USER_ID.equals(userId)) {
            return null;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, userId.hashCode() & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
