/*
 * Immutable value for one swipe action: a title string resource id, a background resource id and a
 * caller-chosen tag, all fixed at construction.
 */
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

public class SwipeActionInfo {
    private final int mTitleResId;
    private final int mBackgroundColorResId;
    /**
     * Opaque to this class and returned unchanged, so callers can tell actions apart.
     */
    private final Object mTag;

    public SwipeActionInfo(int titleResId, int backgroundColorResId, Object tag) {
        this.mTitleResId = titleResId;
        this.mBackgroundColorResId = backgroundColorResId;
        this.mTag = tag;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getBackgroundColorResId() {
        return mBackgroundColorResId;
    }

    public Object getTag() {
        return mTag;
    }
}
