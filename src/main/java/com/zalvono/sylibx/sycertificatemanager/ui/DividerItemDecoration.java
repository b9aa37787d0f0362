/*
 * Draws a drawable as a divider below RecyclerView rows and reserves room for it. The constructor
 * loads the drawable and converts the side padding from dp to pixels using the display density.
 * onDraw delegates to drawVertical, which places the drawable under each attached child, inset by
 * that padding on both sides. getItemOffsets adds the drawable's intrinsic height below every row
 * so the divider has space. drawHorizontal draws a strip to the right of each child but is not
 * called from onDraw.
 */
package com.zalvono.sylibx.sycertificatemanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    private int mPadding;

    public DividerItemDecoration(Context context, int drawableRes) {
        this(context, drawableRes, 0);
    }

    public DividerItemDecoration(Context context, int drawableRes, int padding) {
        mDivider = ContextCompat.getDrawable(context, drawableRes);
        // The padding is given in dp and scaled by density, then truncated by the int cast, e.g.
        // 16 dp at density 2.0 gives 32 px and at density 1.5 gives 24 px.
        mPadding = (int) convertDpToPixel(padding, context);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        drawVertical(c, parent); // divider is drawn under every item except the last one
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        // getChildCount counts only the children currently attached, so dividers are drawn for
        // visible rows, not for the whole adapter.
        final int childCount = (parent.getChildCount());
        for (int i=0; i < childCount-1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starting at the child's bottom plus its bottom margin places the divider in the gap
            // that getItemOffsets reserved below the row.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            // Both sides are inset by mPadding, e.g. a 1080 px wide list without padding and
            // mPadding 32 gives bounds from 32 to 1048.
            mDivider.setBounds(left+mPadding, top, right-mPadding, bottom);
            mDivider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();

            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Every row, including the last, gets the drawable's intrinsic height as bottom spacing,
        // even though drawVertical leaves the last gap empty.
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }

    private float convertDpToPixel(float dp, Context context){
        return dp * getDensity(context);
    }

    private float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
