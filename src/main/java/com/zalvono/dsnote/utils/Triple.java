package com.zalvono.dsnote.utils;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Three values kept together. Triples are compared left, then middle, then right, so they can be
 * kept in sorted sets; each part must then be Comparable (null sorts first).
 */
public class Triple<L, M, R> implements Comparable<Triple<L, M, R>> {
    private final L mLeft;
    private final M mMiddle;
    private final R mRight;

    public Triple(L left, M middle, R right) {
        mLeft = left;
        mMiddle = middle;
        mRight = right;
    }

    public L getLeft() {
        return mLeft;
    }

    public M getMiddle() {
        return mMiddle;
    }

    public R getRight() {
        return mRight;
    }

    @Override
    public int compareTo(@NonNull Triple<L, M, R> other) {
        int result = compare(mLeft, other.mLeft);
        if (result == 0) {
            result = compare(mMiddle, other.mMiddle);
        }
        if (result == 0) {
            result = compare(mRight, other.mRight);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple<?, ?, ?> other = (Triple<?, ?, ?>) o;
        return Objects.equals(mLeft, other.mLeft)
                && Objects.equals(mMiddle, other.mMiddle)
                && Objects.equals(mRight, other.mRight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLeft, mMiddle, mRight);
    }

    @NonNull
    @Override
    public String toString() {
        return "(" + mLeft + "," + mMiddle + "," + mRight + ")";
    }
}
