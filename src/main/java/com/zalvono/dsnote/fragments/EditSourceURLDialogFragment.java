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
 * Edits a note's source URL, prefilled with the current one. OK hands the text to
 * Callbacks.onSourceURLChanged without checking it; the URL is checked only when it is opened.
 */
public class EditSourceURLDialogFragment extends DialogFragment {
    public static final String TAG = "EditSourceURLDialogFragment";

    private static final String ARG_URL = "url";

    private Callbacks mCallbacks;
    private EditText mUrlEdit;

    public interface Callbacks {
        void onSourceURLChanged(String url);
    }

    public static EditSourceURLDialogFragment newInstance(String url) {
        EditSourceURLDialogFragment fragment = new EditSourceURLDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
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
        View view = inflater.inflate(R.layout.fragment_dialog_source_url, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        mUrlEdit = view.findViewById(R.id.url);
        Button okButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);

        toolbar.setTitle(R.string.source_url);
        toolbar.setNavigationOnClickListener(v -> {
            // The navigation icon closes the dialog the same way the back key does.
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        if (savedInstanceState == null) {
            String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
            mUrlEdit.setText(url);
            mUrlEdit.setSelection(mUrlEdit.getText().length());
        }
        mUrlEdit.setOnEditorActionListener((v, actionId, event) -> {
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
        mUrlEdit.requestFocus();

        return view;
    }

    private void onOk() {
        if (mCallbacks != null) {
            mCallbacks.onSourceURLChanged(mUrlEdit.getText().toString());
        }
        dismiss();
    }

    @Override
    public void onDestroyView() {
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
