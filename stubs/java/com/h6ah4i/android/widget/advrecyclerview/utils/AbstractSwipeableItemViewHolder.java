/*
 * Stand-in for the Advanced RecyclerView library (advrecyclerview, API before 0.8), written for this
 * project (com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder): a
 * view holder whose container view slides sideways. The slide amount is a fraction of the
 * container's width (-0.3 is 30 % to the left); the swipe manager's wrapper adapter moves the
 * container to it after each bind.
 */
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The library holder also keeps swipe state flags and results; this one keeps only the slide
 * amount.
 */
public abstract class AbstractSwipeableItemViewHolder extends RecyclerView.ViewHolder {
    private float mSwipeItemSlideAmount;

    public AbstractSwipeableItemViewHolder(View itemView) {
        super(itemView);
    }

    public void setSwipeItemSlideAmount(float amount) {
        mSwipeItemSlideAmount = amount;
    }

    public float getSwipeItemSlideAmount() {
        return mSwipeItemSlideAmount;
    }

    /** The view that slides; the views under it show through as it moves. */
    public abstract View getSwipeableContainerView();
}
