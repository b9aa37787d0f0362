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
 * Asks for a new name, prefilled with the current one. OK hands the text as typed to
 * Callbacks.onOkClicked and closes the dialog; the callers trim it and refuse an empty name with
 * their own message.
 */
public class RenameDialogFragment extends DialogFragment {
    public static final String TAG = "RenameDialogFragment";

    private static final String ARG_TITLE = "title";

    private Callbacks mCallbacks;
    private EditText mTitleEdit;

    public interface Callbacks {
        void onOkClicked(String title);
    }

    public static RenameDialogFragment newInstance(String title) {
        RenameDialogFragment fragment = new RenameDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Base_Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_rename, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        mTitleEdit = view.findViewById(R.id.title);
        Button okButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);

        toolbar.setTitle(R.string.rename);
        toolbar.setNavigationOnClickListener(v -> {
            // The navigation icon closes the dialog the same way the back key does.
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        // The old name is filled in only the first time; after re-creation the edit text keeps
        // what was typed.
        if (savedInstanceState == null) {
            String title = getArguments() != null ? getArguments().getString(ARG_TITLE) : null;
            mTitleEdit.setText(title);
            mTitleEdit.setSelection(mTitleEdit.getText().length());
        }
        mTitleEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onOk();
                return true;
            }
            return false;
        });

        okButton.setOnClickListener(v -> onOk());
        cancelButton.setOnClickListener(v -> dismiss());

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        mTitleEdit.requestFocus();

        return view;
    }

    private void onOk() {
        if (mCallbacks != null) {
            mCallbacks.onOkClicked(mTitleEdit.getText().toString());
        }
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

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }
}
