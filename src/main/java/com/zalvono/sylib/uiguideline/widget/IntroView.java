/*
 * Fills the parts of an introduction page found among its inflated children. onFinishInflate
 * underlines the link and hooks its tap. The setters look up their view by id on each call and
 * either show it with the given resource or hide it for id 0. The link action and listener are
 * plain fields read at tap time, so they can be set in any order after inflation.
 */
package com.zalvono.sylib.uiguideline.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.sylib.ui3.R;

/**
 * An introduction page: main image, sub icon, title, content and an optional link. The views come
 * from the layout child it holds, by id: intro_title, intro_content, intro_link, and optionally
 * intro_image and intro_icon. A tap on the link reports the link's action to the listener.
 */
public class IntroView extends FrameLayout {
    private LinkActionListener mLinkActionListener;
    private String mLinkAction;

    /**
     * Told when the link is tapped, with the action set by setLinkAction (for example a URL).
     */
    public interface LinkActionListener {
        void onClick(View view, String action);
    }

    public IntroView(Context context) {
        super(context);
    }

    public IntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntroView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs here and not in a constructor, because the children exist only once inflation has
        // finished; a layout without intro_link simply gets no link handling.
        TextView linkView = (TextView) findViewById(R.id.intro_link);
        if (linkView != null) {
            linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The view's link colors become its text color, so the plain TextView looks like a
            // link.
            linkView.setTextColor(linkView.getLinkTextColors());
            linkView.setOnClickListener(v -> {
                if (mLinkActionListener != null) {
                    // mLinkAction is read at tap time and is null when setLinkAction was never
                    // called.
                    mLinkActionListener.onClick(v, mLinkAction);
                }
            });
        }
    }

    /**
     * A resource id of 0 hides the image.
     */
    public void setMainImage(int resId) {
        setImage(R.id.intro_image, resId);
    }

    /**
     * A resource id of 0 hides the icon.
     */
    public void setSubIcon(int resId) {
        setImage(R.id.intro_icon, resId);
    }

    /**
     * A string id of 0 hides the title.
     */
    public void setTitle(int resId) {
        setText(R.id.intro_title, resId);
    }

    /**
     * A string id of 0 hides the content.
     */
    public void setContent(int resId) {
        setText(R.id.intro_content, resId);
    }

    /**
     * The link's text; a string id of 0 hides the link.
     */
    public void setLink(int resId) {
        setText(R.id.intro_link, resId);
    }

    public void setLinkAction(String action) {
        mLinkAction = action;
    }

    public void setLinkVisible(boolean visible) {
        // setLink with id 0 and this method change the same visibility, so whichever runs last
        // wins.
        View linkView = findViewById(R.id.intro_link);
        if (linkView != null) {
            linkView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setLinkClickListener(LinkActionListener listener) {
        mLinkActionListener = listener;
    }

    private void setImage(int viewId, int resId) {
        // A view missing from the layout is skipped quietly; a view of another type under this id
        // throws ClassCastException.
        ImageView imageView = (ImageView) findViewById(viewId);
        if (imageView == null) {
            return;
        }
        // Resource id 0 is never a valid resource, which is why it can stand for hide.
        if (resId == 0) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setImageResource(resId);
            imageView.setVisibility(VISIBLE);
        }
    }

    private void setText(int viewId, int resId) {
        TextView textView = (TextView) findViewById(viewId);
        if (textView == null) {
            return;
        }
        if (resId == 0) {
            textView.setVisibility(GONE);
        } else {
            textView.setText(resId);
            textView.setVisibility(VISIBLE);
        }
    }
}
