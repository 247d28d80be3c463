/*
 * Unlike DataFixerUpper's Pair, this one has no equals, hashCode or getSecond, so two pairs are
 * equal only if they are the same object.
 */
package com.mojang.datafixers.util;

/** Stand-in for DataFixerUpper's Pair: two values returned together. */
public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
