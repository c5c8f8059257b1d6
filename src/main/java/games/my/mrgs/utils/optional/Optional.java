/*
 * Wraps a value that may be absent and uses a null field as the absent state, so every empty
 * instance behaves the same.
 */
package games.my.mrgs.utils.optional;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. of(null) throws, as java.util.Optional does; ofNullable doesn't.
 */
public final class Optional<T> {
    /**
     * All empty optionals share this one instance; empty() casts it to any type, and because it
     * holds nothing no wrong-typed value can come out of it.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("Optional.of(null)");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        // ofNullable(null) returns the shared EMPTY instance instead of a new one.
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by the contained value, so any two empty optionals are equal, and
        // Optional.of("a") equals Optional.ofNullable("a").
        return o instanceof Optional && java.util.Objects.equals(value, ((Optional<?>) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "Optional.empty" : "Optional[" + value + "]";
    }
}
