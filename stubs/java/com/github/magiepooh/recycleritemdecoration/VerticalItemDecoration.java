/*
 * Stand-in for the RecyclerItemDecoration library
 * (com.github.magiepooh.recycleritemdecoration.VerticalItemDecoration), written for this project:
 * draws a drawable below each item whose view type has one, and leaves room for it.
 */
package com.github.magiepooh.recycleritemdecoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class VerticalItemDecoration extends RecyclerView.ItemDecoration {
    private final SparseArray<Drawable> mDividers;

    VerticalItemDecoration(SparseArray<Drawable> dividers) {
        mDividers = dividers;
    }

    private Drawable dividerFor(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder == null) {
            return null;
        }
        return mDividers.get(holder.getItemViewType());
    }

    private static int heightOf(Drawable drawable) {
        int height = drawable.getIntrinsicHeight();
        // A shape without a size has no intrinsic height; it is drawn one pixel high.
        return height > 0 ? height : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Drawable divider = dividerFor(view, parent);
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, heightOf(divider));
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Drawable divider = dividerFor(child, parent);
            if (divider == null) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + heightOf(divider));
            divider.setAlpha((int) (child.getAlpha() * 255));
            divider.draw(c);
        }
    }

    public static class Builder {
        private final Context mContext;
        private final SparseArray<Drawable> mDividers = new SparseArray<>();

        Builder(Context context) {
            mContext = context;
        }

        /** Draws this drawable below each item of the view type. */
        public Builder type(int viewType, int drawableResId) {
            mDividers.put(viewType, ContextCompat.getDrawable(mContext, drawableResId));
            return this;
        }

        public VerticalItemDecoration create() {
            return new VerticalItemDecoration(mDividers);
        }
    }
}
