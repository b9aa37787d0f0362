/*
 * Preference that opens a support page when clicked: every constructor runs init, which sets the
 * click intent from SupportUrlUtil and a fixed title.
 */
package com.zalvono.sylib.ui3.feedback;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.zalvono.sylib.ui3.R;

public class SupportPreference extends Preference {

    public SupportPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SupportPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SupportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SupportPreference(Context context) {
        super(context);
        init();
    }

    /**
     * Runs after the super constructor so getContext is usable; any title set through XML
     * attributes is overwritten here.
     */
    private void init() {

        setIntent(SupportUrlUtil.getSupportIntent(getContext()));
        setTitle(R.string.doc_support);
    }
}
