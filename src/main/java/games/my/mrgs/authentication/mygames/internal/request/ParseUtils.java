/*
 * Turns the server's user map into an MRGSUser with the "mygames" social id, which matches
 * MyGamesImpl.SOCIAL_ID.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;

final class ParseUtils {
    private ParseUtils() {
    }

    /** The MRGS server's MyGames user: {"id", "nick", "avatar"}. */
    static MRGSUser parseUser(MRGSMap user) {
        // An empty or missing avatar becomes null, so AvatarLoader answers with the "no avatar"
        // error.
        String avatar = user.get("avatar", "");
        return new MRGSUser("mygames", user.get("id", ""), user.get("nick", ""), avatar.isEmpty() ? null : avatar);
    }
}
