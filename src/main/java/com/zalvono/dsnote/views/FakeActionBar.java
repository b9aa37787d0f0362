/*
 * A horizontal bar inflates its own layout into itself, shows an optional icon and a title taken
 * from XML attributes, and turns a tap on its up area into a back key press sent to the root view.
 * The setters change the icon or title later and rely on the constructor having already looked up
 * the child views.
 */
package com.zalvono.dsnote.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.dsnote.R;

public class FakeActionBar extends LinearLayout {

    private LinearLayout mUp;
    private ImageView mIcon;
    private TextView mTitle;

    public FakeActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // styleable index 0 is the icon resource, index 1 the title text
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FakeActionBar, 0, 0);
        // A default of 0 marks a missing icon attribute, so the image set by the inflated layout
        // is kept.
        int iconResid = a.getResourceId(0, 0);
        String titleText = a.getString(1);
        // Both values are read before recycling, because the TypedArray must not be used
        // afterwards.
        a.recycle();

        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view places the layout's children inside the bar, which lets the
        // findViewById calls below find them.
        inflater.inflate(R.layout.widget_fake_actionbar, this, true);

        mUp = (LinearLayout) findViewById(R.id.ab_up);
        mUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // simulate a back key press
                View view = getRootView();
                // A down and an up event are both sent, so handlers that wait for the key release
                // see a complete press.
                view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        mIcon = (ImageView) findViewById(R.id.ab_home);
        if (iconResid != 0) {
            mIcon.setImageResource(iconResid);
        }

        mTitle = (TextView) findViewById(R.id.ab_title);
        // If the title attribute is absent, titleText is null and the title shows empty.
        mTitle.setText(titleText);
    }

    public FakeActionBar(Context context) {
        // With no attributes, no icon is applied and the title stays empty.
        this(context, null);
    }

    public void setIcon(int iconResid) {
        mIcon.setImageResource(iconResid);
    }

    public void setTitle(int titleResid) {
        mTitle.setText(titleResid);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
