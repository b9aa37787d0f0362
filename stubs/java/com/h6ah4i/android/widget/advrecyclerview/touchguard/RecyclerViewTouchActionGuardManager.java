/*
 * Stand-in for the Advanced RecyclerView library (advrecyclerview, API before 0.8), written for this
 * project (com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager):
 * while the RecyclerView's item animations run, a vertical drag is taken from the list so it does
 * not scroll under items that are still moving (for instance a swiped item sliding back).
 */
package com.h6ah4i.android.widget.advrecyclerview.touchguard;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewTouchActionGuardManager {
    private RecyclerView mRecyclerView;
    private boolean mEnabled;
    private boolean mInterceptScrollingWhileAnimationRunning;
    private boolean mGuarding;
    private int mInitialTouchY;
    private int mTouchSlop;
    private boolean mReleased;

    private final RecyclerView.OnItemTouchListener mInternalListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return RecyclerViewTouchActionGuardManager.this.onInterceptTouchEvent(rv, e);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mGuarding = false;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    public void attachRecyclerView(RecyclerView rv) {
        if (mReleased) {
            throw new IllegalStateException("Accessing released object");
        }
        if (mRecyclerView != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        mRecyclerView = rv;
        mTouchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
        mRecyclerView.addOnItemTouchListener(mInternalListener);
    }

    public void release() {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mInternalListener);
        }
        mRecyclerView = null;
        mReleased = true;
    }

    public void setEnabled(boolean enabled) {
        if (mEnabled == enabled) {
            return;
        }
        mEnabled = enabled;
        if (!mEnabled) {
            mGuarding = false;
        }
    }

    public void setInterceptVerticalScrollingWhileAnimationRunning(boolean enabled) {
        mInterceptScrollingWhileAnimationRunning = enabled;
    }

    private boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!mEnabled) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialTouchY = (int) (e.getY() + 0.5f);
                mGuarding = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mGuarding && mInterceptScrollingWhileAnimationRunning) {
                    int dy = (int) (e.getY() + 0.5f) - mInitialTouchY;
                    if (Math.abs(dy) > mTouchSlop && rv.isAnimating()) {
                        mGuarding = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mGuarding = false;
                break;
            default:
                break;
        }
        return mGuarding;
    }
}
