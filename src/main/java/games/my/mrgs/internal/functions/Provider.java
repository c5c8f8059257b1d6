package games.my.mrgs.internal.functions;

/** Gives a value. */
public interface Provider<T> {
    T get();
}
