/*
 * Stand-in written for this project (its variant of the Advanced RecyclerView library's
 * RecyclerViewSwipeManager, API before 0.8): lets the user slide a RecyclerView item sideways to
 * reveal the actions under it.
 *
 * createWrappedAdapter wraps an adapter chain holding a SwipeableItemAdapter; attachRecyclerView
 * follows the touches. A touch on an item asks onGetSwipeReactionType which ways it may slide;
 * once the finger has moved sideways past the touch slop the item's swipeable container follows
 * it, within the holder's swipe range (SynoSwipeableItemViewHolder) or its width. On release the
 * result is RESULT_SWIPED_LEFT / RESULT_SWIPED_RIGHT when the container went past half its range
 * that way, else RESULT_CANCELED; onSwipeItem gets it and answers with a reaction:
 * AFTER_SWIPE_REACTION_DEFAULT slides the item back, AFTER_SWIPE_REACTION_MOVE_TO_SWIPED_DIRECTION
 * slides it fully out, and AFTER_SWIPE_REACTION_KEEP_OPEN (this variant's 2) holds it open at the
 * end of its range. Then onPerformAfterSwipeReaction is called.
 */
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

public class SynoRecyclerViewSwipeManager {
    public static final int REACTION_CAN_NOT_SWIPE_BOTH = 0;
    public static final int REACTION_CAN_SWIPE_LEFT = 2;
    public static final int REACTION_CAN_SWIPE_RIGHT = 2 << 16;
    public static final int REACTION_CAN_SWIPE_BOTH = REACTION_CAN_SWIPE_LEFT | REACTION_CAN_SWIPE_RIGHT;

    public static final int DRAWABLE_SWIPE_NEUTRAL_BACKGROUND = 0;
    public static final int DRAWABLE_SWIPE_LEFT_BACKGROUND = 1;
    public static final int DRAWABLE_SWIPE_RIGHT_BACKGROUND = 2;

    public static final int RESULT_NONE = 0;
    public static final int RESULT_CANCELED = 1;
    public static final int RESULT_SWIPED_LEFT = 2;
    public static final int RESULT_SWIPED_RIGHT = 3;

    public static final int AFTER_SWIPE_REACTION_DEFAULT = 0;
    public static final int AFTER_SWIPE_REACTION_MOVE_TO_SWIPED_DIRECTION = 1;
    public static final int AFTER_SWIPE_REACTION_KEEP_OPEN = 2;

    static final long ANIMATION_DURATION = 200;

    private RecyclerView mRecyclerView;
    private SwipeableItemWrapperAdapter<?> mWrapperAdapter;
    private int mTouchSlop;
    private boolean mReleased;

    // The item under the finger since ACTION_DOWN, and whether it is being slid.
    private AbstractSwipeableItemViewHolder mHolder;
    private boolean mSwiping;
    private int mReaction;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private float mMinTranslation;
    private float mMaxTranslation;
    private int mLastBackground;

    private final RecyclerView.OnItemTouchListener mItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    handleActionDown(rv, e);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (mSwiping) {
                        handleActionMove(e);
                        return true;
                    }
                    return checkStartSwiping(rv, e);
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mSwiping) {
                        handleActionUpOrCancel(e.getActionMasked() == MotionEvent.ACTION_CANCEL);
                        return true;
                    }
                    clear();
                    return false;
                default:
                    return mSwiping;
            }
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (mSwiping) {
                        handleActionMove(e);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mSwiping) {
                        handleActionUpOrCancel(e.getActionMasked() == MotionEvent.ACTION_CANCEL);
                    }
                    clear();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            if (disallowIntercept && !mSwiping) {
                clear();
            }
        }
    };

    /** Wraps the adapter; the RecyclerView must be given the returned adapter. */
    @SuppressWarnings("unchecked")
    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        if (mWrapperAdapter != null) {
            throw new IllegalStateException("already have a wrapped adapter");
        }
        if (WrapperAdapterUtils.findWrappedAdapter(adapter, SwipeableItemAdapter.class) == null) {
            throw new IllegalArgumentException("The adapter does not implement SwipeableItemAdapter");
        }
        mWrapperAdapter = new SwipeableItemWrapperAdapter<>(this, adapter);
        return mWrapperAdapter;
    }

    public void attachRecyclerView(RecyclerView rv) {
        if (mReleased) {
            throw new IllegalStateException("Accessing released object");
        }
        if (mRecyclerView != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        if (mWrapperAdapter == null || rv.getAdapter() != mWrapperAdapter) {
            throw new IllegalStateException("adapter is not set properly");
        }
        mRecyclerView = rv;
        mTouchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
        mRecyclerView.addOnItemTouchListener(mItemTouchListener);
    }

    public void release() {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mItemTouchListener);
        }
        clear();
        mRecyclerView = null;
        mWrapperAdapter = null;
        mReleased = true;
    }

    boolean isSwiping(RecyclerView.ViewHolder holder) {
        return mSwiping && holder == mHolder;
    }

    private SwipeableItemAdapter<RecyclerView.ViewHolder> swipeableAdapter() {
        @SuppressWarnings("unchecked")
        SwipeableItemAdapter<RecyclerView.ViewHolder> adapter =
                WrapperAdapterUtils.findWrappedAdapter(mWrapperAdapter, SwipeableItemAdapter.class);
        return adapter;
    }

    private void clear() {
        mHolder = null;
        mSwiping = false;
        mReaction = REACTION_CAN_NOT_SWIPE_BOTH;
    }

    private void handleActionDown(RecyclerView rv, MotionEvent e) {
        clear();
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child == null) {
            return;
        }
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);
        if (!(holder instanceof AbstractSwipeableItemViewHolder)) {
            return;
        }
        AbstractSwipeableItemViewHolder swipeable = (AbstractSwipeableItemViewHolder) holder;
        View container = swipeable.getSwipeableContainerView();
        int position = holder.getAdapterPosition();
        SwipeableItemAdapter<RecyclerView.ViewHolder> adapter = swipeableAdapter();
        if (container == null || position == RecyclerView.NO_POSITION || adapter == null) {
            return;
        }
        int x = (int) (e.getX() + 0.5f) - child.getLeft();
        int y = (int) (e.getY() + 0.5f) - child.getTop();
        int reaction = adapter.onGetSwipeReactionType(holder, position, x, y);
        if (reaction == REACTION_CAN_NOT_SWIPE_BOTH) {
            return;
        }
        mHolder = swipeable;
        mReaction = reaction;
        mDownX = e.getX();
        mDownY = e.getY();
    }

    private boolean checkStartSwiping(RecyclerView rv, MotionEvent e) {
        if (mHolder == null) {
            return false;
        }
        if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
            clear();
            return false;
        }
        float dx = e.getX() - mDownX;
        float dy = e.getY() - mDownY;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            // A vertical move is the list's scroll.
            clear();
            return false;
        }
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }

        View container = mHolder.getSwipeableContainerView();
        int width = container.getWidth();
        float min;
        float max;
        if (mHolder instanceof SynoSwipeableItemViewHolder) {
            min = (mReaction & REACTION_CAN_SWIPE_LEFT) != 0 ? ((SynoSwipeableItemViewHolder) mHolder).getMinSwipeRange() : 0;
            max = (mReaction & REACTION_CAN_SWIPE_RIGHT) != 0 ? ((SynoSwipeableItemViewHolder) mHolder).getMaxSwipeRange() : 0;
        } else {
            min = (mReaction & REACTION_CAN_SWIPE_LEFT) != 0 ? -width : 0;
            max = (mReaction & REACTION_CAN_SWIPE_RIGHT) != 0 ? width : 0;
        }
        mStartTranslation = container.getTranslationX();
        mMinTranslation = Math.min(min, mStartTranslation);
        mMaxTranslation = Math.max(max, mStartTranslation);
        // Nothing to do when the item cannot move the way the finger goes.
        if ((dx < 0 && mStartTranslation <= mMinTranslation) || (dx > 0 && mStartTranslation >= mMaxTranslation)) {
            clear();
            return false;
        }

        mSwiping = true;
        mDownX = e.getX();
        container.animate().cancel();
        ViewParent parent = rv.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        mLastBackground = -1;
        updateBackground(dx);
        return true;
    }

    private void updateBackground(float dx) {
        int background = dx < 0 ? DRAWABLE_SWIPE_LEFT_BACKGROUND
                : dx > 0 ? DRAWABLE_SWIPE_RIGHT_BACKGROUND : DRAWABLE_SWIPE_NEUTRAL_BACKGROUND;
        if (background == mLastBackground) {
            return;
        }
        mLastBackground = background;
        SwipeableItemAdapter<RecyclerView.ViewHolder> adapter = swipeableAdapter();
        int position = mHolder.getAdapterPosition();
        if (adapter != null && position != RecyclerView.NO_POSITION) {
            adapter.onSetSwipeBackground(mHolder, position, background);
        }
    }

    private void handleActionMove(MotionEvent e) {
        if (mHolder == null) {
            return;
        }
        float translation = mStartTranslation + e.getX() - mDownX;
        translation = Math.max(mMinTranslation, Math.min(mMaxTranslation, translation));
        mHolder.getSwipeableContainerView().setTranslationX(translation);
        if (translation != 0) {
            updateBackground(translation);
        }
    }

    private void handleActionUpOrCancel(boolean canceled) {
        AbstractSwipeableItemViewHolder holder = mHolder;
        float min = mMinTranslation;
        float max = mMaxTranslation;
        clear();
        if (holder == null) {
            return;
        }
        View container = holder.getSwipeableContainerView();
        float translation = container.getTranslationX();
        int width = container.getWidth();

        int result;
        if (canceled) {
            result = RESULT_CANCELED;
        } else if (min < 0 && translation <= min / 2f) {
            result = RESULT_SWIPED_LEFT;
        } else if (max > 0 && translation >= max / 2f) {
            result = RESULT_SWIPED_RIGHT;
        } else {
            result = RESULT_CANCELED;
        }

        SwipeableItemAdapter<RecyclerView.ViewHolder> adapter = swipeableAdapter();
        int position = holder.getAdapterPosition();
        if (adapter == null || position == RecyclerView.NO_POSITION || mWrapperAdapter == null) {
            container.animate().translationX(0).setDuration(ANIMATION_DURATION).start();
            holder.setSwipeItemSlideAmount(0);
            return;
        }

        int reaction = adapter.onSwipeItem(holder, position, result);
        float amount = 0;
        if (width != 0) {
            switch (reaction) {
                case AFTER_SWIPE_REACTION_MOVE_TO_SWIPED_DIRECTION:
                    amount = result == RESULT_SWIPED_LEFT ? -1f : result == RESULT_SWIPED_RIGHT ? 1f : 0f;
                    break;
                case AFTER_SWIPE_REACTION_KEEP_OPEN:
                    amount = result == RESULT_SWIPED_LEFT ? min / width : result == RESULT_SWIPED_RIGHT ? max / width : 0f;
                    break;
                case AFTER_SWIPE_REACTION_DEFAULT:
                default:
                    amount = 0;
                    break;
            }
        }
        holder.setSwipeItemSlideAmount(amount);
        mWrapperAdapter.slideTo(holder, amount, true);
        adapter.onSetSwipeBackground(holder, position, DRAWABLE_SWIPE_NEUTRAL_BACKGROUND);
        adapter.onPerformAfterSwipeReaction(holder, position, result, reaction);
    }
}
