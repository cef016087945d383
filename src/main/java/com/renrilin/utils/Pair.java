package com.renrilin.utils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together; equal when both values are equal, so a pair can key a map or set.
 */
public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final A one;
    private final B two;

    public Pair(A one, B two) {
        this.one = one;
        this.two = two;
    }

    public static <A, B> Pair<A, B> of(A one, B two) {
        return new Pair<>(one, two);
    }

    public A getOne() {
        return one;
    }

    public B getTwo() {
        return two;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(one, other.one) && Objects.equals(two, other.two);
    }

    @Override
    public int hashCode() {
        return Objects.hash(one, two);
    }

    @Override
    public String toString() {
        return "(" + one + ", " + two + ")";
    }
}
