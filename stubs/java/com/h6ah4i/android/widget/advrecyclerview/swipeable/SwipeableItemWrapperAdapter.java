/*
 * Stand-in written for this project (part of its variant of the Advanced RecyclerView library's
 * swipe support): the wrapper adapter SynoRecyclerViewSwipeManager.createWrappedAdapter returns.
 * After each bind it moves the item's swipeable container to the slide amount the adapter set on
 * the holder.
 */
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;

import java.util.List;
import java.util.WeakHashMap;

class SwipeableItemWrapperAdapter<VH extends RecyclerView.ViewHolder> extends BaseWrapperAdapter<VH> {
    private SynoRecyclerViewSwipeManager mSwipeManager;
    /** The slide amount each holder's container is at, or moving to. */
    private final WeakHashMap<RecyclerView.ViewHolder, Float> mApplied = new WeakHashMap<>();

    SwipeableItemWrapperAdapter(SynoRecyclerViewSwipeManager manager, RecyclerView.Adapter<VH> adapter) {
        super(adapter);
        mSwipeManager = manager;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        mSwipeManager = null;
        mApplied.clear();
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        if (holder instanceof AbstractSwipeableItemViewHolder
                && (mSwipeManager == null || !mSwipeManager.isSwiping(holder))) {
            AbstractSwipeableItemViewHolder swipeable = (AbstractSwipeableItemViewHolder) holder;
            Float applied = mApplied.get(holder);
            float amount = swipeable.getSwipeItemSlideAmount();
            if (applied == null || applied != amount) {
                slideTo(swipeable, amount, false);
            }
        }
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
        if (holder instanceof AbstractSwipeableItemViewHolder) {
            View container = ((AbstractSwipeableItemViewHolder) holder).getSwipeableContainerView();
            if (container != null) {
                container.animate().cancel();
                container.setTranslationX(0);
            }
            mApplied.put(holder, 0f);
        }
    }

    /**
     * Moves the holder's container to the slide amount (a fraction of its width), at once or with
     * a short animation; a container not yet laid out is moved after its layout.
     */
    void slideTo(final AbstractSwipeableItemViewHolder holder, final float amount, final boolean animate) {
        final View container = holder.getSwipeableContainerView();
        mApplied.put(holder, amount);
        if (container == null) {
            return;
        }
        container.animate().cancel();
        int width = container.getWidth();
        if (width == 0 && amount != 0) {
            container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    Float applied = mApplied.get(holder);
                    if (applied != null && applied == amount) {
                        v.setTranslationX(amount * v.getWidth());
                    }
                }
            });
            return;
        }
        float target = amount * width;
        if (animate) {
            container.animate().translationX(target).setDuration(SynoRecyclerViewSwipeManager.ANIMATION_DURATION).start();
        } else {
            container.setTranslationX(target);
        }
    }
}
