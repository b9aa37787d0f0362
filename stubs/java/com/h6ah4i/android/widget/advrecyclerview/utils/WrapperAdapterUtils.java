/*
 * Stand-in for the Advanced RecyclerView library (advrecyclerview, API before 0.8), written for this
 * project (com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils): helpers over the
 * chain of wrapper adapters the managers' createWrappedAdapter builds.
 */
package com.h6ah4i.android.widget.advrecyclerview.utils;

import androidx.recyclerview.widget.RecyclerView;

public class WrapperAdapterUtils {
    private WrapperAdapterUtils() {
    }

    /** The first adapter of the chain, from the outermost in, that is of the given type. */
    public static <T> T findWrappedAdapter(RecyclerView.Adapter adapter, Class<T> clazz) {
        RecyclerView.Adapter current = adapter;
        while (current != null) {
            if (clazz.isInstance(current)) {
                return clazz.cast(current);
            }
            if (current instanceof BaseWrapperAdapter) {
                current = ((BaseWrapperAdapter) current).getWrappedAdapter();
            } else {
                current = null;
            }
        }
        return null;
    }

    /** Releases every wrapper of the chain and returns the innermost adapter. */
    public static RecyclerView.Adapter releaseAll(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter current = adapter;
        while (current instanceof BaseWrapperAdapter) {
            BaseWrapperAdapter wrapper = (BaseWrapperAdapter) current;
            current = wrapper.getWrappedAdapter();
            wrapper.release();
        }
        return current;
    }
}
