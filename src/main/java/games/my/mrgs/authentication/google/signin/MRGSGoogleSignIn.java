package games.my.mrgs.authentication.google.signin;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.google.signin.internal.GoogleSignInWrapper;

/**
 * Google sign-in. getInstance() works before MRGService starts; the login needs the module to be
 * set up with MRGSGoogleSignInParams.
 */
public abstract class MRGSGoogleSignIn implements MRGSAuthentication {

    private static final class Holder {
        static final MRGSGoogleSignIn INSTANCE = new GoogleSignInWrapper();
    }

    public static MRGSGoogleSignIn getInstance() {
        return Holder.INSTANCE;
    }

    /** The Play Games achievements, or null when this build has none. */
    public abstract MRGSAchievements getAchievements();

    /** The Play Games leaderboards, or null when this build has none. */
    public abstract MRGSLeaderBoards getLeaderBoards();
}
