package com.zalvono.dsnote.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Returns the first maxSize items as a new list, or null for a null list. A maxSize of 0 or
     * less gives an empty list.
     */
    public static <T> List<T> limit(List<T> list, int maxSize) {
        if (list == null) {
            return null;
        }
        int size = Math.max(0, Math.min(maxSize, list.size()));
        return new ArrayList<>(list.subList(0, size));
    }

    /**
     * Splits the list into consecutive sub lists of at most size items each, in order; the last
     * one may be shorter. A null or empty list gives no sub lists.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        List<List<T>> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (int start = 0; start < list.size(); start += size) {
            int end = Math.min(start + size, list.size());
            result.add(new ArrayList<>(list.subList(start, end)));
        }
        return result;
    }
}
