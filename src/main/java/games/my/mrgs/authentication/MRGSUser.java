package games.my.mrgs.authentication;

/**
 * A signed-in user of a social network.
 */
public final class MRGSUser {
    private final String socialId;
    private final String userId;
    private final String displayName;
    private final String avatarUrl;

    public MRGSUser(String socialId, String userId, String displayName, String avatarUrl) {
        this.socialId = socialId;
        this.userId = userId;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The avatar picture's URL, or null when the user has none. */
    public String getAvatarUrl() {
        return avatarUrl;
    }
}
