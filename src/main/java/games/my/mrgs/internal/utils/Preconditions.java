package games.my.mrgs.internal.utils;

public final class Preconditions {
    private Preconditions() {
    }

    /** The value; a NullPointerException with the message when it is null. */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
