/*
 * Shows up to one left and three right action buttons, plus a middle spacer, for a swiped list
 * item. Button references are looked up once in onFinishInflate, and the per-button setters do
 * nothing while a reference is still null. setActions maps each SwipeActionInfo to a button by its
 * list position and hides buttons that have no matching entry. Every click is routed through
 * notifyOnActionClick to the single registered OnActionClickListener, which receives the info
 * object bound to that button.
 */
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import com.zalvono.dsnote.R;

import java.util.List;

public class SwipeActionLayout extends LinearLayout {
    private Button mButtonLeftFirst;
    private Button mButtonRightFirst;
    private Button mButtonRightSecond;
    private Button mButtonRightThird;
    private Space mSpaceMiddle;
    private OnActionClickListener mOnActionClickListener;

    public SwipeActionLayout(Context context) {
        // Passes null attributes, so no XML attributes are applied.
        super(context, null /*attrs*/);
    }

    public SwipeActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0 /*defStyle*/);
    }

    public SwipeActionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each lookup searches this view's children by id; an id absent from the inflated layout
        // leaves its field null.
        mButtonLeftFirst = findViewById(R.id.left_action_first);
        mButtonRightFirst = findViewById(R.id.right_action_first);
        mButtonRightSecond = findViewById(R.id.right_action_second);
        mButtonRightThird = findViewById(R.id.right_action_third);
        mSpaceMiddle = findViewById(R.id.middle_space);
    }

    public void setTextLeftFirst(int res){
        if(mButtonLeftFirst != null) mButtonLeftFirst.setText(res);
    }

    public void setTextRightFirst(int res){
        if(mButtonRightFirst != null) mButtonRightFirst.setText(res);
    }

    public void setTextRightSecond(int res){
        if(mButtonRightSecond != null) mButtonRightSecond.setText(res);
    }

    public void setTextRightThird(int res){
        if(mButtonRightThird != null) mButtonRightThird.setText(res);
    }

    /**
     * Takes a resource id handed to setBackgroundResource, not a packed color value.
     */
    public void setBackgroundColorLeftFirst(int res){
        if(mButtonLeftFirst != null) mButtonLeftFirst.setBackgroundResource(res);
    }

    public void setBackgroundColorRightFirst(int res){
        if(mButtonRightFirst != null) mButtonRightFirst.setBackgroundResource(res);
    }

    public void setBackgroundColorRightSecond(int res){
        if(mButtonRightSecond != null) mButtonRightSecond.setBackgroundResource(res);
    }

    public void setBackgroundColorRightThird(int res){
        if(mButtonRightThird != null) mButtonRightThird.setBackgroundResource(res);
    }

    public void setOnClickListenerLeftFirst(View.OnClickListener listener){
        if(mButtonLeftFirst != null) mButtonLeftFirst.setOnClickListener(listener);
    }

    public void setOnClickListenerRightFirst(View.OnClickListener listener){
        if(mButtonRightFirst != null) mButtonRightFirst.setOnClickListener(listener);
    }

    public void setOnClickListenerRightSecond(View.OnClickListener listener){
        if(mButtonRightSecond != null) mButtonRightSecond.setOnClickListener(listener);
    }

    public void setOnClickListenerRightThird(View.OnClickListener listener){
        if(mButtonRightThird != null) mButtonRightThird.setOnClickListener(listener);
    }

    public Button getButtonLeftFirst(){
        return mButtonLeftFirst;
    }

    public Button getButtonRightFirst(){
        return mButtonRightFirst;
    }

    public Button getButtonRightSecond(){
        return mButtonRightSecond;
    }

    public Button getButtonRightThird(){
        return mButtonRightThird;
    }

    public Space getSpaceMiddle(){
        return mSpaceMiddle;
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and passing null stops
     * notifications.
     */
    public void setOnActionClickListener(OnActionClickListener listener) {
        mOnActionClickListener = listener;
    }

    /**
     * Invoked from the button click lambdas and does nothing when no listener is set.
     */
    private void notifyOnActionClick(SwipeActionInfo actionInfo) {
        if (mOnActionClickListener != null) {
            mOnActionClickListener.onActionClick(actionInfo);
        }
    }

    /**
     * Binds actions by index: left.get(0) goes to the left button, and right.get(0..2) go to the
     * first, second and third right buttons; any further entries are ignored. For example, an
     * empty left list with a two-item right list hides the left button, shows the first and second
     * right buttons with those two entries, and hides the third.
     */
    public void setActions(List<SwipeActionInfo> left, List<SwipeActionInfo> right) {
        // Left-side actions
        if (left != null && left.size() >= 1) {
            SwipeActionInfo actionInfo = left.get(0);
            setTextLeftFirst(actionInfo.getTitleResId());
            setBackgroundColorLeftFirst(actionInfo.getBackgroundColorResId());
            // The lambda captures this actionInfo object, so a click reports the entry bound here
            // even if the list is changed afterwards.
            setOnClickListenerLeftFirst(v -> notifyOnActionClick(actionInfo));
            getButtonLeftFirst().setVisibility(View.VISIBLE);
        } else {
            getButtonLeftFirst().setVisibility(View.GONE);
        }

        // A null right list returns here and leaves the right buttons exactly as the previous call
        // set them, whereas a null left list hides the left button.
        if (right==null) return;
        // Right-side actions
        if (right.size() >= 1) {
            SwipeActionInfo actionInfo = right.get(0);
            setTextRightFirst(actionInfo.getTitleResId());
            setBackgroundColorRightFirst(actionInfo.getBackgroundColorResId());
            setOnClickListenerRightFirst(v -> notifyOnActionClick(actionInfo));
            getButtonRightFirst().setVisibility(View.VISIBLE);
        } else {
            getButtonRightFirst().setVisibility(View.GONE);
        }

        // Each threshold requires one more entry than the previous one, so a list of size 2 passes
        // this check and fails the next.
        if (right.size() >= 2) {
            SwipeActionInfo actionInfo = right.get(1);
            setTextRightSecond(actionInfo.getTitleResId());
            setBackgroundColorRightSecond(actionInfo.getBackgroundColorResId());
            setOnClickListenerRightSecond(v -> notifyOnActionClick(actionInfo));
            getButtonRightSecond().setVisibility(View.VISIBLE);
        } else {
            getButtonRightSecond().setVisibility(View.GONE);
        }

        if (right.size() >= 3) {
            SwipeActionInfo actionInfo = right.get(2);
            setTextRightThird(actionInfo.getTitleResId());
            setBackgroundColorRightThird(actionInfo.getBackgroundColorResId());
            setOnClickListenerRightThird(v -> notifyOnActionClick(actionInfo));
            getButtonRightThird().setVisibility(View.VISIBLE);
        } else {
            getButtonRightThird().setVisibility(View.GONE);
        }
    }

    /**
     * Called with the SwipeActionInfo of the tapped button, whose tag identifies the action.
     */
    public interface OnActionClickListener {
        void onActionClick(SwipeActionInfo actionInfo);
    }
}
