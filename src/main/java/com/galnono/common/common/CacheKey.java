package com.galnono.common.common;

/**
 * A key of three values for caches (AutoFitTextView keys its text sizes by width, height and
 * text). Equal when all three values are equal.
 */
public final class CacheKey<A, B, C> {
    private final A first;
    private final B second;
    private final C third;

    private CacheKey(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> CacheKey<A, B, C> of(A first, B second, C third) {
        return new CacheKey<A, B, C>(first, second, third);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey<?, ?, ?> k = (CacheKey<?, ?, ?>) o;
        return same(first, k.first) && same(second, k.second) && same(third, k.third);
    }

    private static boolean same(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int h = (first != null) ? first.hashCode() : 0;
        h = 31 * h + ((second != null) ? second.hashCode() : 0);
        h = 31 * h + ((third != null) ? third.hashCode() : 0);
        return h;
    }
}
