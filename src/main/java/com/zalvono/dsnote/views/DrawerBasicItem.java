/*
 * Builds one drawer entry from its XML attributes. The constructor reads the icon and title,
 * inflates drawer_menu_item into this layout and fills the icon and title views. The count badge
 * stays hidden until setItemCount gives it a positive number.
 */
package com.zalvono.dsnote.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.dsnote.R;

/**
 * One entry of the navigation drawer: icon, title and an item count badge. The icon and title come
 * from the layout (android:icon, android:title); the selected entry is shown activated.
 */
public class DrawerBasicItem extends LinearLayout {
    private final ImageView mIconView;
    private final TextView mTitleView;
    private final TextView mItemCountView;

    public DrawerBasicItem(Context context) {
        this(context, null);
    }

    public DrawerBasicItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray must be recycled once it has been read, so both values are copied out
        // before the recycle call; an attribute missing from the layout yields null and leaves
        // that view empty.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawerBasicItem, 0, 0);
        Drawable icon = a.getDrawable(R.styleable.DrawerBasicItem_android_icon);
        CharSequence title = a.getText(R.styleable.DrawerBasicItem_android_title);
        a.recycle();

        View v = LayoutInflater.from(context).inflate(R.layout.drawer_menu_item, this, true);

        mIconView = (ImageView) v.findViewById(R.id.icon);
        mTitleView = (TextView) v.findViewById(R.id.title);
        mItemCountView = (TextView) v.findViewById(R.id.item_count);

        mIconView.setImageDrawable(icon);
        mTitleView.setText(title);
        // No badge until a count arrives.
        mItemCountView.setVisibility(GONE);

        // A background set in the layout XML is kept; the default drawable is used only when none
        // was given.
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.drawer_basic_item_bg);
        }
        // The entry is made clickable so it takes taps and shows its pressed state.
        setClickable(true);
    }

    /**
     * A null count, zero or less hides the badge.
     */
    public void setItemCount(Integer count) {
        if (count == null || count <= 0) {
            mItemCountView.setVisibility(GONE);
        } else {
            // For example, a count of 7 shows the badge with the text "7".
            mItemCountView.setVisibility(VISIBLE);
            mItemCountView.setText(Integer.toString(count));
        }
    }
}
