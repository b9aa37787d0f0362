/*
 * Stand-in for the Android-ViewPagerIndicator library (com.viewpagerindicator.CirclePageIndicator),
 * written for this project on androidx ViewPager: a row of circles, one per page, the current one
 * filled and following the pager as it scrolls.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Unlike the library's CirclePageIndicator, this stub draws only a horizontal row and has no snap
 * mode. It ignores touches on the indicator and does not keep the current page across a state
 * restore.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Radius, colors and stroke width are fixed here, and attrs is only passed on to View. The
     * library reads these from XML attributes and its style.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(Color.TRANSPARENT);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
        mPaintStroke.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    private int pageCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter = null;
        }
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + (count - 1) * mRadius * 2 + 1);
        int height = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(resolveSize(Math.max(width, 0), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        // Circle centers are four radii apart here, leaving a two-radius gap, and the row is
        // always centered. The library spaces them three radii apart and centers only when its
        // centered attribute is set.
        float threeRadius = mRadius * 4;
        float longSize = getWidth();
        float longPaddingBefore = getPaddingLeft();
        float totalWidth = (count - 1) * threeRadius;
        float longOffset = longPaddingBefore + (longSize - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f;
        float dY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float dX = longOffset + i * threeRadius;
            canvas.drawCircle(dX, dY, mRadius, mPaintPageFill);
            canvas.drawCircle(dX, dY, mRadius, mPaintStroke);
        }
        float cx = longOffset + (mCurrentPage + mPageOffset) * threeRadius;
        canvas.drawCircle(cx, dY, mRadius, mPaintFill);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mViewPager != null && mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mPageOffset = 0;
            if (mViewPager != null) {
                mCurrentPage = mViewPager.getCurrentItem();
            }
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
