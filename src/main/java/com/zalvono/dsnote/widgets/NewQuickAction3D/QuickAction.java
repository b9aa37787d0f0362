/*
 * Builds a popup of square icon buttons inside a scrolling track and shows it against an anchor
 * view. The constructor creates the track, its scroller and the PopupWindow once. addActionItem
 * then appends one button per item, and show measures the filled track to work out the horizontal
 * offset. Every dismissal, whether from a tap or an outside touch, reaches the caller's dismiss
 * listener through onDismiss.
 */
package com.zalvono.dsnote.widgets.NewQuickAction3D;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.zalvono.lib.widget.ToggleImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup row (or column) of icon action items shown at an anchor view. Tapping an item reports it
 * to the OnActionItemClickListener and closes the popup; a tap outside closes it too.
 */
public class QuickAction implements PopupWindow.OnDismissListener {
    // orientation
    private static final int VERTICAL = 1;

    // animation styles, as passed to setAnimStyle
    private static final int ANIM_GROW_FROM_LEFT = 1;
    private static final int ANIM_GROW_FROM_RIGHT = 2;
    private static final int ANIM_GROW_FROM_CENTER = 3;
    private static final int ANIM_REFLECT = 4;
    private static final int ANIM_AUTO = 5;

    private final Context mContext;
    private final PopupWindow mWindow;
    private final LinearLayout mTrack;
    private final List<ActionItem> mActionItems = new ArrayList<>();

    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    /**
     * Defaults to ANIM_AUTO, which centres the popup on its anchor.
     */
    private int mAnimStyle = ANIM_AUTO;

    /**
     * Told which item was tapped: its position in the order added, and its action id.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * Told when the popup closes, whether by an item tap or a tap outside.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * @param orientation 0 lays the items out in a row, 1 in a column.
     */
    public QuickAction(Context context, int orientation) {
        mContext = context;

        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int padding = dp(4);
        mTrack.setPadding(padding, padding, padding, padding);

        // The scroller follows the track's direction, so a column scrolls vertically and a row
        // horizontally when there are more items than fit.
        FrameLayout scroller = orientation == VERTICAL ? new ScrollView(context) : new HorizontalScrollView(context);
        scroller.addView(mTrack);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFAFAFA);
        background.setStroke(dp(1), 0xFFBDBDBD);
        background.setCornerRadius(dp(4));

        // The window wraps its content and is focusable, so it takes touches and the back key
        // while shown; outside touches close it.
        mWindow = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(background);
        mWindow.setOutsideTouchable(true);
        mWindow.setElevation(dp(4));
        mWindow.setOnDismissListener(this);
    }

    /**
     * Items show in the order added; a checked item shows its icon's checked state.
     */
    public void addActionItem(ActionItem action) {
        // The position is the list size before adding, so the first item reports 0, the second 1,
        // and so on.
        final int pos = mActionItems.size();
        mActionItems.add(action);

        ToggleImageButton itemView = new ToggleImageButton(mContext);
        if (action.getIconResId() != 0) {
            itemView.setImageResource(action.getIconResId());
        }
        itemView.setChecked(action.isChecked());
        TypedValue outValue = new TypedValue();
        // The theme's selectable background gives the button touch feedback; if the theme lacks
        // the attribute, the button keeps its default background.
        if (mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            itemView.setBackgroundResource(outValue.resourceId);
        }
        // ToggleImageButton flips its own checked look before this listener runs; the popup then
        // closes, which also calls onDismiss.
        itemView.setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
            }
            mWindow.dismiss();
        });

        mTrack.addView(itemView, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Where the popup lines up with its anchor: 1 at the anchor's left edge, 2 at its right edge,
     * 3, 4 and 5 (the default) centred on it. It is kept on screen either way.
     */
    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    /**
     * Shows the popup below the anchor, or above it when there is no room below.
     */
    public void show(View anchor) {
        View content = mWindow.getContentView();
        // The content is measured with no size limit, so its width is known before the window is
        // shown; the width includes the track's padding.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();

        int xOff;
        switch (mAnimStyle) {
            case ANIM_GROW_FROM_LEFT:
                xOff = 0;
                break;
            case ANIM_GROW_FROM_RIGHT:
                xOff = anchor.getWidth() - width;
                break;
            case ANIM_GROW_FROM_CENTER:
            case ANIM_REFLECT:
            case ANIM_AUTO:
            default:
                // Example: an anchor 300 px wide and a popup 200 px wide give an offset of 50 when
                // centred and 100 when right-aligned; a popup wider than its anchor gives a
                // negative offset.
                xOff = (anchor.getWidth() - width) / 2;
                break;
        }

        // The platform dialog animation is used whatever style was chosen; the style only sets the
        // offset.
        mWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mWindow.showAsDropDown(anchor, xOff, 0);
    }

    @Override
    public void onDismiss() {
        if (mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest: 4 dp at density 2.625 is 10.5 px, and
        // adding 0.5 before truncating gives 11.
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
