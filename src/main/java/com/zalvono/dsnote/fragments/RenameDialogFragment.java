/*
 * Supplies TextFieldDialogFragment with the rename layout, its title field and the rename title.
 * The base class prefills the field from newInstance's argument and runs onTextEntered on OK or on
 * the keyboard's Done action.
 */
package com.zalvono.dsnote.fragments;

import com.zalvono.dsnote.R;

/**
 * Asks for a new name, prefilled with the current one. OK hands the text as typed to
 * Callbacks.onOkClicked and closes the dialog; the callers trim it and refuse an empty name with
 * their own message.
 */
public class RenameDialogFragment extends TextFieldDialogFragment {
    public static final String TAG = "RenameDialogFragment";

    private Callbacks mCallbacks;

    public interface Callbacks {
        void onOkClicked(String title);
    }

    public static RenameDialogFragment newInstance(String title) {
        return withText(new RenameDialogFragment(), title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialog_rename;
    }

    @Override
    protected int getTextId() {
        return R.id.title;
    }

    @Override
    protected int getTitleId() {
        return R.string.rename;
    }

    @Override
    protected void onTextEntered(String title) {
        if (mCallbacks != null) {
            mCallbacks.onOkClicked(title);
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }
}
