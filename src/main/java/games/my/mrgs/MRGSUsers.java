package games.my.mrgs;

import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user, as the game sets it after its login.
 */
public final class MRGSUsers {
    private static final MRGSUsers INSTANCE = new MRGSUsers();

    private volatile String currentUserId;

    private MRGSUsers() {
    }

    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    /** Makes the id the current user; an empty id is ignored. */
    public void setUserId(String userId) {
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.error("MRGSUsers.setUserId: user id is empty");
            return;
        }
        currentUserId = userId;
        MRGSLog.d("MRGSUsers current user: " + userId);
    }

    /** The current user's id, or null when the game has set none. */
    public String getCurrentUserId() {
        return currentUserId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}
