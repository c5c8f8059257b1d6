package games.my.mrgs.utils.optional;

/** Takes one value. */
public interface Consumer<T> {
    void accept(T t);
}
