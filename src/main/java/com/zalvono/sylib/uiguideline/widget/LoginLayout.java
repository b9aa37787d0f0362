/*
 * A LinearLayout that guesses whether the soft keyboard is open from how much height it is offered
 * during measurement. On each measure pass where a listener is set, it compares the measured
 * height with the display height minus the status bar. It then calls onShown or onHidden and
 * records the result for isSoftKeyboardShown. The status bar height is a static field shared by
 * all instances and set by the attribute-set constructor.
 */
package com.zalvono.sylib.uiguideline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class LoginLayout extends LinearLayout
{
    private boolean isSoftKeyboardShown = false;
    private static int statusBarHeight;
    private Context mContext;

    /**
     * if SOFT_KEYBOARD_MIN_RATIO < (1 - Activity.height / screenDisplay.height),
     * It is considered the soft keyboard is popped up.
     */
    public static float SOFT_KEYBOARD_MIN_RATIO = 0.25f;

    public interface OnSoftKeyboardListener
    {
        public void onShown();

        public void onHidden();
    }

    private OnSoftKeyboardListener onSoftKeyboardListener;

    public LoginLayout(Context context)
    {
        super(context);
        this.mContext = context;
    }

    public LoginLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.mContext = context;
        statusBarHeight = getStatusBarHeight();
    }

    public int getStatusBarHeight()
    {
        int statusBarHeight = 0;
        // Looks up the platform's status_bar_height dimension by name; when the lookup finds
        // nothing the id is 0 and the method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    @SuppressWarnings("deprecation")
    private int getDisplayHeight()
    {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (onSoftKeyboardListener != null)
        {
            // Handling layout size change due to soft keyboard is shown/hidden.
            float screenDisplayHeight = getDisplayHeight() - statusBarHeight;
            float actualViewedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // Keeps the division below from dividing by zero.
            if (screenDisplayHeight == 0) screenDisplayHeight = 1;
            // Example: a display of 1920 with a 60 status bar gives 1860; a measured height of
            // 1200 gives 1 - 1200/1860 ≈ 0.355, above 0.25, so the keyboard counts as shown.
            float ratio =  1 - (actualViewedHeight / screenDisplayHeight);

            // This runs on every measure pass, so the listener can receive repeated onShown or
            // onHidden calls with no change in state.
            if (SOFT_KEYBOARD_MIN_RATIO < ratio)
            {
                onSoftKeyboardListener.onShown();
                isSoftKeyboardShown = true;
            }
            else
            {
                onSoftKeyboardListener.onHidden();
                isSoftKeyboardShown = false;
            }
        }

        // The parent measurement still runs after the check, so the layout sizes itself as a
        // normal LinearLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setOnSoftKeyboardListener(OnSoftKeyboardListener listener)
    {
        onSoftKeyboardListener = listener;
    }

    /**
     * Return whether the soft keyboard is visible or not.
     *
     * @return Whether the soft keyboard is visible currently.
     */
    public boolean isSoftKeyboardShown()
    {
        return isSoftKeyboardShown;
    }
}
