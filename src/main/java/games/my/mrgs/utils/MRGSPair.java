/*
 * Holds two final references with value equality, where two pairs are equal when both members are
 * equal by Objects.equals, nulls included.
 */
package games.my.mrgs.utils;

import java.util.Objects;

/**
 * Two values. Not final: billing's code subclasses it.
 */
public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> MRGSPair<F, S> create(F first, S second) {
        return new MRGSPair<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MRGSPair)) {
            return false;
        }
        MRGSPair<?, ?> other = (MRGSPair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // XOR gives equal pairs equal hashes, but swapped pairs such as (1, 2) and (2, 1) share a
        // hash, and a pair of two equal values hashes to 0.
        return Objects.hashCode(first) ^ Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "MRGSPair{" + first + ", " + second + "}";
    }
}
