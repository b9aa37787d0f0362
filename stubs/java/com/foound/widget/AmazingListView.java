/*
 * Stand-in for the AmazingListView library (com.foound.widget.AmazingListView), written for this
 * project: a ListView over an AmazingAdapter that keeps the current section's header pinned over
 * its top (pushed up by the next section's header as it arrives) and shows a loading view at its
 * foot while the adapter says more pages may follow.
 */
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView implements AmazingAdapter.HasMorePagesListener {
    private View mHeaderView;
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    private AmazingAdapter mAdapter;
    private View mLoadingView;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The view drawn pinned over the list's top, filled by the adapter's configurePinnedHeader. */
    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        // The pinned header is drawn over the list, so the list's edge fade would be drawn over it.
        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /** The view shown at the list's foot while more pages may follow. */
    public void setLoadingView(View view) {
        mLoadingView = view;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!(adapter instanceof AmazingAdapter)) {
            throw new IllegalArgumentException(AmazingListView.class.getSimpleName()
                    + " must use adapter of type " + AmazingAdapter.class.getSimpleName());
        }
        if (mAdapter != null) {
            mAdapter.setHasMorePagesListener(null);
            setOnScrollListener(null);
        }
        mAdapter = (AmazingAdapter) adapter;
        mAdapter.setHasMorePagesListener(this);
        setOnScrollListener(mAdapter);
        super.setAdapter(adapter);
    }

    @Override
    public void noMorePages() {
        if (mLoadingView != null) {
            removeFooterView(mLoadingView);
        }
    }

    @Override
    public void mayHaveMorePages() {
        if (mLoadingView != null && getFooterViewsCount() == 0) {
            addFooterView(mLoadingView, null, false);
        }
    }

    /** Places and fills the pinned header for the first visible position. */
    public void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        int state = mAdapter.getPinnedHeaderState(position);
        switch (state) {
            case AmazingAdapter.PINNED_HEADER_GONE:
                mHeaderViewVisible = false;
                break;
            case AmazingAdapter.PINNED_HEADER_VISIBLE:
                mAdapter.configurePinnedHeader(mHeaderView, position, 255);
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = true;
                break;
            case AmazingAdapter.PINNED_HEADER_PUSHED_UP: {
                View firstView = getChildAt(0);
                if (firstView == null) {
                    mHeaderViewVisible = false;
                    break;
                }
                int bottom = firstView.getBottom();
                int headerHeight = mHeaderView.getHeight();
                int y;
                int alpha;
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = 255 * (headerHeight + y) / headerHeight;
                } else {
                    y = 0;
                    alpha = 255;
                }
                mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mHeaderViewVisible = true;
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            if (mHeaderView.getLayoutParams() == null) {
                mHeaderView.setLayoutParams(generateDefaultLayoutParams());
            }
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
