/*
 * Stand-in for the Android-ViewPagerIndicator library (com.viewpagerindicator.PageIndicator),
 * written for this project on androidx ViewPager: a view that shows a pager's pages and follows
 * its position. The indicator listens to the pager itself and passes the pager's page changes on
 * to the listener set with setOnPageChangeListener.
 */
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Lacks the library's setViewPager(ViewPager, int) overload, which sets an initial position.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /** Binds the indicator to the pager, which must already have its adapter. */
    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /** Rebuilds the indicator after the pager's adapter changed. */
    void notifyDataSetChanged();
}
