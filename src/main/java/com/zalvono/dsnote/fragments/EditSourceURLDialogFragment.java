/*
 * Fills in TextFieldDialogFragment's hooks with the source-URL layout, its url field and its
 * title, and forwards the entered text to the Callbacks set by setCallbacks. The base class
 * prefills the field from newInstance's argument and closes the dialog after OK.
 */
package com.zalvono.dsnote.fragments;

import com.zalvono.dsnote.R;

/**
 * Edits a note's source URL, prefilled with the current one. OK hands the text to
 * Callbacks.onSourceURLChanged without checking it; the URL is checked only when it is opened.
 */
public class EditSourceURLDialogFragment extends TextFieldDialogFragment {
    public static final String TAG = "EditSourceURLDialogFragment";

    private Callbacks mCallbacks;

    public interface Callbacks {
        void onSourceURLChanged(String url);
    }

    public static EditSourceURLDialogFragment newInstance(String url) {
        return withText(new EditSourceURLDialogFragment(), url);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialog_source_url;
    }

    @Override
    protected int getTextId() {
        return R.id.url;
    }

    @Override
    protected int getTitleId() {
        return R.string.source_url;
    }

    @Override
    protected void onTextEntered(String url) {
        if (mCallbacks != null) {
            mCallbacks.onSourceURLChanged(url);
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }
}
