/*
 * Small static helpers over collections; find scans for the first element a predicate accepts.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;
import java.util.function.BiPredicate;

public final class MRGSCollections {
    private MRGSCollections() {
    }

    /** The first item that matches the value, or empty. */
    public static <T, V> Optional<T> find(Collection<T> items, V value, BiPredicate<T, V> matches) {
        // A null collection gives empty rather than throwing, and null elements are skipped
        // without reaching the predicate.
        if (items != null) {
            for (T item : items) {
                if (item != null && matches.test(item, value)) {
                    // Stops at the first match in the collection's iteration order.
                    return Optional.of(item);
                }
            }
        }
        return Optional.empty();
    }
}
