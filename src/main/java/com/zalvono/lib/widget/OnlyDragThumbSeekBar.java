/*
 * A SeekBar that reacts to a drag only when the touch starts on the thumb drawable. On ACTION_DOWN
 * it tests the touch point against the thumb bounds and records the result. Events are forwarded
 * to SeekBar only while that flag is set, and the flag is cleared on up or cancel.
 */
package com.zalvono.lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class OnlyDragThumbSeekBar extends SeekBar {
	private Drawable mThumb;
	private boolean mTouchOnThumb = false;

    public OnlyDragThumbSeekBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public OnlyDragThumbSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
        	return false;
        // The bounds test runs only on ACTION_DOWN, so a gesture that starts off the thumb never
        // reaches the bar.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
        	Rect bounds = getThumb().getBounds();
			// The padding is subtracted and the thumb offset added so the touch point matches the
			// drawable bounds' coordinate space.
			if (bounds.contains((int) event.getX() - getPaddingLeft() + getThumbOffset(),
					(int) event.getY() - getPaddingTop()))
				mTouchOnThumb = true;
        }
        
		boolean ret = false;
		// When the touch did not start on the thumb, returning false leaves the event unconsumed.
		if (mTouchOnThumb)
			ret = super.onTouchEvent(event);
		
		// The flag is cleared after forwarding, so SeekBar still receives the final up or cancel
		// event.
		if (event.getAction() == MotionEvent.ACTION_UP)
			mTouchOnThumb = false;
		if (event.getAction() == MotionEvent.ACTION_CANCEL)
			mTouchOnThumb = false;
		return ret;
    }
    
    @Override
	public Drawable getThumb() {
		return mThumb;
	}

	@Override
	public void setThumb(Drawable thumb) {
		mThumb = thumb;
		super.setThumb(thumb);
	}
}
