package games.my.mrgs.utils.optional;

/** Takes two values. */
public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
