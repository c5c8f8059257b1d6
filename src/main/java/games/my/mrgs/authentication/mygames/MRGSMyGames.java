package games.my.mrgs.authentication.mygames;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;

/**
 * MyGames sign-in. getInstance() works before MRGService starts; the login needs the module to be
 * set up with MRGSMyGamesAuthParams.
 */
public abstract class MRGSMyGames implements MRGSAuthentication {

    private static final class Holder {
        static final MRGSMyGames INSTANCE = new MyGamesWrapper();
    }

    public static MRGSMyGames getInstance() {
        return Holder.INSTANCE;
    }

    /** Hides the MyGames brand on the login page (which then offers no other networks). */
    public abstract void setHideBrandOccurrences(boolean hide);

    public abstract boolean shouldHideBrandOccurrences();

    /** Whether the login page ignores the account site's session: true after a logout. */
    public abstract boolean shouldIgnoreCachedSession();
}
