package com.my.mcgc;

/**
 * Enum that contains existed social networks.
 */
public enum MCGCSocial {

    /**
     * Unknown social network
     */
    UNKNOWN,
    /**
     * Authorize player with Facebook
     */
    FACEBOOK,
    /**
     * Authorize player with Twitter
     */
    TWITTER,
    /**
     * Authorize player with Odnoklassniki
     */
    ODNOKLASSNIKI,
    /**
     * Authorize player with Mail.ru
     */
    MAILRU,
    /**
     * Authorize player with Vkontakte
     */
    VKONTAKTE,
    /**
     * Authorize player with Google+
     */
    GOOGLE_PLUS,
    /**
     * Authorize player with Google Games
     */
    GOOGLE_GAMES,
    /**
     * Authorize player with My.com
     */
    MY_COM,
    /**
     * Authorize player with ICQ
     */
    ICQ;

    /**
     * The strings must match those in fromString, so that fromString(x.getSocialName()) == x for
     * every constant except UNKNOWN, which maps to "unknown" and back.
     */
    String getSocialName() {
        switch (this) {
            case FACEBOOK:
                return "facebook";
            case TWITTER:
                return "twitter";
            case ODNOKLASSNIKI:
                return "odnoklassniki";
            case MAILRU:
                return "mailru";
            case VKONTAKTE:
                return "vkontakte";
            case GOOGLE_PLUS:
                return "google_plus";
            case GOOGLE_GAMES:
                return "google_games";
            case MY_COM:
                return "mycom";
            case ICQ:
                return "icq";
        }
        return "unknown";
    }

    /**
     * Null or unrecognized names map to UNKNOWN. Matching is case-sensitive.
     */
    static MCGCSocial fromString(String name) {
        if ("facebook".equals(name)) {
            return FACEBOOK;
        } else if ("twitter".equals(name)) {
            return TWITTER;
        } else if ("odnoklassniki".equals(name)) {
            return ODNOKLASSNIKI;
        } else if ("mailru".equals(name)) {
            return MAILRU;
        } else if ("vkontakte".equals(name)) {
            return VKONTAKTE;
        } else if ("google_plus".equals(name)) {
            return GOOGLE_PLUS;
        } else if ("google_games".equals(name)) {
            return GOOGLE_GAMES;
        } else if ("mycom".equals(name)) {
            return MY_COM;
        } else if ("icq".equals(name)) {
            return ICQ;
        }
        return UNKNOWN;
    }
}
