/*
 * Stand-in for the AmazingListView library (com.foound.widget.AmazingAdapter), written for this
 * project: a list adapter over sections. Each row is made by getAmazingView and then told by
 * bindSectionHeader whether it starts a section, and AmazingListView asks configurePinnedHeader to
 * fill the header pinned over the list's top. Paging: when automatic loading is on and the last row
 * is shown, onNextPageRequested is called with the next page number.
 */
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {
    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    /** Told whether more pages may follow, so the list can show or hide its loading view. */
    interface HasMorePagesListener {
        void noMorePages();

        void mayHaveMorePages();
    }

    private int mPage = 1;
    private boolean mAutomaticNextPageLoading = false;
    private HasMorePagesListener mHasMorePagesListener;

    void setHasMorePagesListener(HasMorePagesListener listener) {
        mHasMorePagesListener = listener;
    }

    /** Whether the pinned header at this position is hidden, shown, or pushed up by the next section. */
    public int getPinnedHeaderState(int position) {
        if (position < 0 || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }
        int section = getSectionForPosition(position);
        if (section < 0) {
            return PINNED_HEADER_GONE;
        }
        // The last row of a section pushes the header up as the next section's first row arrives.
        if (section + 1 < getSections().length) {
            int nextSectionPosition = getPositionForSection(section + 1);
            if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
                return PINNED_HEADER_PUSHED_UP;
            }
        }
        return PINNED_HEADER_VISIBLE;
    }

    public void notifyMayHaveMorePages() {
        mAutomaticNextPageLoading = true;
        if (mHasMorePagesListener != null) {
            mHasMorePagesListener.mayHaveMorePages();
        }
    }

    public void notifyNoMorePages() {
        mAutomaticNextPageLoading = false;
        if (mHasMorePagesListener != null) {
            mHasMorePagesListener.noMorePages();
        }
    }

    public void nextPage() {
        mPage++;
    }

    public void resetPage() {
        mPage = 1;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View res = getAmazingView(position, convertView, parent);
        if (position == getCount() - 1 && mAutomaticNextPageLoading) {
            onNextPageRequested(mPage + 1);
        }
        int section = getSectionForPosition(position);
        boolean displaySectionHeader = section >= 0 && getPositionForSection(section) == position;
        bindSectionHeader(res, position, displaySectionHeader);
        return res;
    }

    /** Called when the last row is shown while more pages may follow. */
    protected abstract void onNextPageRequested(int page);

    /** Shows or hides the section header inside a row. */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /** The row view, without its section header. */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /** Fills the pinned header for the section of this position; alpha runs 0..255. */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    @Override
    public abstract int getPositionForSection(int section);

    @Override
    public abstract int getSectionForPosition(int position);

    @Override
    public abstract Object[] getSections();
}
