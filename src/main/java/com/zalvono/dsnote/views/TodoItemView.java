/*
 * Compound row view for a to-do item. It inflates its own layout holding a done toggle, a priority
 * icon, a title and due-time text. Its setters and getters read or write those child views
 * directly, and it keeps no state beyond the title's initial paint flags.
 */
package com.zalvono.dsnote.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.dsnote.R;
import com.zalvono.lib.widget.ToggleImageButton;

public class TodoItemView extends LinearLayout {
	private int mDefaultTtitlePaintFlags;

	private ToggleImageButton mDoneButton;
	private ImageView mPriorityView;
	private TextView mTitleView;
	private TextView mDueTimeView;

	public TodoItemView(final Context context) {
		this(context, null);
	}

	public TodoItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Passing attachToRoot as true makes the layout's views children of this LinearLayout, and
		// the returned view is this one. The lookups below therefore search this view's own tree.
		View root = LayoutInflater.from(context).inflate(R.layout.widget_todo_item, this, true);

		mDoneButton = (ToggleImageButton) root.findViewById(R.id.done);
		mPriorityView = (ImageView) root.findViewById(R.id.priority);
		mTitleView = (TextView) root.findViewById(R.id.title);
		mDueTimeView = (TextView) root.findViewById(R.id.due_time);

		mDefaultTtitlePaintFlags = mTitleView.getPaintFlags();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setTitle(final int resId) {
		setTitle(getContext().getString(resId));
	}

	public void setTitle(final String title) {
		mTitleView.setText(title);
	}

	public void setDueTime(final long dueTime) {
	}

	public boolean isDone() {
		return mDoneButton.isChecked();
	}

	public void setDone(final boolean isDone) {
		mDoneButton.setChecked(isDone);
	}

	public String getDueTime() {
		return mDueTimeView.getText().toString();
	}
}
