package com.zalvono.dsnote.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebView;
import android.widget.EditText;

/**
* WebView that works around soft keyboard input problems: backspace is turned into
* key events by a custom InputConnectionWrapper, and a hidden field holds the focus
* while a URL is loaded.
**/
public class WebViewMod extends WebView {

	private EditText mFocusDistraction;
	private Context mContext;
	
	private class CordovaInputConnectionWrapper extends InputConnectionWrapper {

		public CordovaInputConnectionWrapper(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN &&
					event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				// A plain backspace key-down is routed through the single-character delete below,
				// so both paths end up as the same key pair.
				return deleteSurroundingText(1, 0);
			}
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean deleteSurroundingText(int leftLength, int rightLength) {
			// Only the one-left, zero-right case is rewritten; every other deletion span goes to
			// the wrapped connection unchanged.
			if (leftLength == 1 && rightLength == 0) {
				// A single backspace is sent as a key down/up pair instead
				boolean result = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12));
				// If the down event is refused, no up event follows, so the page never sees an
				// unmatched key-up.
				if (!result)
					return false;

				result = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F12));
				return result;
			}
			else
				return super.deleteSurroundingText(leftLength, rightLength);
		}
	}

	public WebViewMod(Context context, AttributeSet attrs, int defStyle){
	     super(context, attrs, defStyle);
	     this.init(context);
	}

	public WebViewMod(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.init(context);
	}

	public WebViewMod(Context context) {
	    super(context);
	    this.init(context);
	}
	
	public void init(Context context) {
        // In a layout editor preview no hidden field is created, so mFocusDistraction stays null
        // there.
        if(!this.isInEditMode()) {
            mContext = context;
            mFocusDistraction = new EditText(context);
            mFocusDistraction.setBackgroundResource(android.R.color.transparent); 
            this.addView(mFocusDistraction);
            // Layout params exist only after addView, so this sizing must follow it; 1x1 keeps the
            // field practically invisible.
            mFocusDistraction.getLayoutParams().width = 1;
            mFocusDistraction.getLayoutParams().height = 1;
        }
    }
	
	@Override
    public void loadUrl (String url) { 
        // The focus swap runs only when this view holds focus and lives in an Activity; otherwise
        // the URL loads with focus left as it is.
        if (mContext instanceof Activity && this.isFocused()) {
            // park the focus on the hidden field while loading, then take it back
            mFocusDistraction.requestFocus();
            super.loadUrl(url);
            this.requestFocus();
        }
        else {
            super.loadUrl(url);
        }
    }
	
    @Override  
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {  
        InputConnection inputConn = super.onCreateInputConnection(outAttrs);  

        // The custom InputConnectionWrapper is used on all devices except HTC and Amazon.
        if (inputConn != null && !Build.MANUFACTURER.equals("HTC") && !Build.MANUFACTURER.equals("Amazon")) {  
            inputConn = new CordovaInputConnectionWrapper(inputConn, true);  
        }  

        return inputConn;  
    } 
}
