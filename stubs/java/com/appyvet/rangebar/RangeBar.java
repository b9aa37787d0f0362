/*
 * Stand-in for the MaterialRangeBar library (com.appyvet.rangebar.RangeBar), written for this
 * project: a horizontal bar of evenly spaced ticks with one thumb that the user drags or taps to a
 * tick (the right pin; the left pin stays where setRangePinsByIndices puts it). The listener hears
 * every change of pin, with the pins' indices and values.
 *
 * From XML it reads, by name, tickStart, tickEnd and tickInterval (floats; with or without the
 * mrb_ prefix; declared in res/values/attrs_rangebar.xml). Defaults as the library's: 0, 5 and 1,
 * that is six ticks.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Only the right pin follows touch here. The library's default range mode draws both a left and a
 * right thumb and lets the user drag either.
 */
public class RangeBar extends View {
    private static final float DEFAULT_TICK_START = 0;
    private static final float DEFAULT_TICK_END = 5;
    private static final float DEFAULT_TICK_INTERVAL = 1;

    /** Called whenever a pin moves to another tick. */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float mTickStart = DEFAULT_TICK_START;
    private float mTickEnd = DEFAULT_TICK_END;
    private float mTickInterval = DEFAULT_TICK_INTERVAL;
    private int mTickCount;
    private int mLeftIndex;
    private int mRightIndex;
    private OnRangeBarChangeListener mListener;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mBarWeight;
    private float mTickRadius;
    private float mThumbRadius;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            readAttributes(attrs);
        }
        mTickCount = computeTickCount(mTickStart, mTickEnd, mTickInterval);
        mLeftIndex = 0;
        mRightIndex = mTickCount - 1;

        mBarWeight = dp(2);
        mTickRadius = dp(3);
        mThumbRadius = dp(10);
        mBarPaint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
        mBarPaint.setStrokeWidth(mBarWeight);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mActivePaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        mActivePaint.setStrokeWidth(mBarWeight * 2);
        mActivePaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        setFocusable(true);
    }

    private void readAttributes(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name == null) {
                continue;
            }
            if (name.startsWith("mrb_")) {
                name = name.substring(4);
            }
            // Raw strings are read by name, so a resource reference such as @integer/... fails to
            // parse and keeps the default. The library resolves such values through a TypedArray.
            String value = attrs.getAttributeValue(i);
            try {
                switch (name) {
                    case "tickStart":
                        mTickStart = Float.parseFloat(value);
                        break;
                    case "tickEnd":
                        mTickEnd = Float.parseFloat(value);
                        break;
                    case "tickInterval":
                        mTickInterval = Float.parseFloat(value);
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException | NullPointerException e) {
                // A value that is not a number keeps the default.
            }
        }
    }

    private static int computeTickCount(float start, float end, float interval) {
        if (interval <= 0 || end < start) {
            return (int) ((DEFAULT_TICK_END - DEFAULT_TICK_START) / DEFAULT_TICK_INTERVAL) + 1;
        }
        return (int) ((end - start) / interval + 0.0001f) + 1;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    /** Puts the pins on these ticks and tells the listener. */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        if (leftPinIndex < 0 || rightPinIndex >= mTickCount || leftPinIndex > rightPinIndex) {
            throw new IllegalArgumentException("Pin index left " + leftPinIndex + ", or right "
                    + rightPinIndex + " is out of bounds. Check that it is greater than the minimum ("
                    + 0 + ") and less than the maximum value (" + (mTickCount - 1) + ")");
        }
        mLeftIndex = leftPinIndex;
        mRightIndex = rightPinIndex;
        notifyListener();
        invalidate();
    }

    private String getPinValue(int index) {
        float value = mTickStart + index * mTickInterval;
        if (value == (long) value) {
            return Long.toString((long) value);
        }
        return Float.toString(value);
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex,
                    getPinValue(mLeftIndex), getPinValue(mRightIndex));
        }
    }

    private float barLeft() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float tickX(int index) {
        if (mTickCount <= 1) {
            return barLeft();
        }
        return barLeft() + (barRight() - barLeft()) * index / (mTickCount - 1);
    }

    private int nearestIndex(float x) {
        if (mTickCount <= 1) {
            return 0;
        }
        float span = barRight() - barLeft();
        if (span <= 0) {
            return mRightIndex;
        }
        int index = Math.round((x - barLeft()) / span * (mTickCount - 1));
        // The right pin can't be dragged below the left pin. Only setRangePinsByIndices moves the
        // left pin in this stub.
        return Math.max(mLeftIndex, Math.min(mTickCount - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = (int) (mThumbRadius * 2 + dp(24)) + getPaddingTop() + getPaddingBottom();
        int desiredWidth = (int) dp(250) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(barLeft(), y, barRight(), y, mBarPaint);
        for (int i = 0; i < mTickCount; i++) {
            canvas.drawCircle(tickX(i), y, mTickRadius, mBarPaint);
        }
        canvas.drawLine(tickX(mLeftIndex), y, tickX(mRightIndex), y, mActivePaint);
        // A single plain circle is drawn at the right pin, with no value label. The library draws
        // a thumb for each pin and shows the pin's value in a bubble.
        canvas.drawCircle(tickX(mRightIndex), y, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumbTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumbTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                moveThumbTo(event.getX());
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveThumbTo(float x) {
        int index = nearestIndex(x);
        if (index != mRightIndex) {
            mRightIndex = index;
            notifyListener();
            invalidate();
        }
    }
}
