/*
 * Dismisses a dialog fragment when a DISMISS message arrives; if the fragment has already been
 * collected, the message does nothing, and other codes are ignored.
 */
package com.zalvono.dsnote.handlers;

import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

public class DismissHandler extends Handler {

    public static final int DISMISS = 1;

    // Ensure that is no memory leak case
    private final WeakReference<DialogFragment> mFragment;

    /**
     * The implicit Handler() constructor binds to the looper of the creating thread.
     */
    public DismissHandler(DialogFragment fragment) {
        mFragment = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DISMISS:
                final DialogFragment frag = mFragment.get();
                if (frag != null) {
                    frag.dismiss();
                }
                break;
        }
    }
}
