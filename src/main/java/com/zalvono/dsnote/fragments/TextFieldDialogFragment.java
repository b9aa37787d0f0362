/*
 * Runs the shared flow of a one-field dialog. withText stores the starting text in the arguments.
 * onCreateView inflates the subclass's layout, fills the field once, asks for the soft keyboard
 * and wires OK, cancel, the toolbar's navigation icon and the keyboard's Done action. OK and Done
 * both go through onOk, which reads the field, calls the subclass's onTextEntered and then
 * dismisses.
 */
package com.zalvono.dsnote.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zalvono.dsnote.R;

/**
 * A dialog with one text field, prefilled with the current text, and OK and cancel buttons. OK
 * hands the text as typed to onTextEntered and closes the dialog. Subclasses give the layout, the
 * field's id, the title and what OK does.
 */
abstract class TextFieldDialogFragment extends DialogFragment {
    private static final String ARG_TEXT = "text";

    private EditText mTextEdit;

    /**
     * Generic so that each subclass's newInstance gets its own type back without a cast; it
     * replaces any arguments already set on the fragment.
     */
    static <T extends TextFieldDialogFragment> T withText(T fragment, String text) {
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The layout must also contain views with the ids toolbar, ok and cancel, because onCreateView
     * looks them up without checks.
     */
    protected abstract int getLayoutId();

    protected abstract int getTextId();

    protected abstract int getTitleId();

    protected abstract void onTextEntered(String text);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Base_Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        mTextEdit = view.findViewById(getTextId());
        Button okButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);

        toolbar.setTitle(getTitleId());
        toolbar.setNavigationOnClickListener(v -> {
            // The navigation icon closes the dialog the same way the back key does.
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        // The old text is filled in only the first time; after re-creation the edit text keeps
        // what was typed.
        if (savedInstanceState == null) {
            String text = getArguments() != null ? getArguments().getString(ARG_TEXT) : null;
            mTextEdit.setText(text);
            // Puts the cursor after the last character, so typing adds to the end; for example, a
            // 5-letter name puts it at position 5. A null text leaves the field empty, at position
            // 0.
            mTextEdit.setSelection(mTextEdit.getText().length());
        }
        mTextEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done action counts; returning false for any other action leaves it to the
            // field's default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onOk();
                return true;
            }
            return false;
        });

        okButton.setOnClickListener(v -> onOk());
        cancelButton.setOnClickListener(v -> dismiss());

        // Asks the window to show the keyboard at once, so the user can type without tapping the
        // field first; getDialog is null when the fragment is not shown as a dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        mTextEdit.requestFocus();

        return view;
    }

    private void onOk() {
        // The text reaches the subclass exactly as typed, with spaces and empty strings included,
        // before the dialog closes.
        onTextEntered(mTextEdit.getText().toString());
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // A retained instance outlives its view; the dismiss listener is cleared so re-creation
        // does not close the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retained so the callbacks set by the caller survive rotation.
        setRetainInstance(true);
    }
}
