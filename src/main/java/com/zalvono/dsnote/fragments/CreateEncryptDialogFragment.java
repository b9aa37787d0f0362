/*
 * Shows a dialog that asks for a password twice and creates a new, empty encrypted note with it in
 * the notebook given to newInstance. When the entries are non-empty and equal, a note-creating
 * loader runs behind a non-cancelable progress dialog. When the loader finishes, the password is
 * saved for the new note, the editor opens on it, and the dialog is dismissed by a handler
 * message. The instance is retained, so the progress dialog is rebuilt for each newly attached
 * activity and closed whenever the view is torn down.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.EditorActivity;
import com.zalvono.dsnote.loaders.CreateNoteLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;

public class CreateEncryptDialogFragment extends DialogFragment implements EdgeToEdgeHelper.ImeInsetsAware {
    public static final String TAG = "CreateEncryptDialogFragment";

    public interface Callbacks {}

    public static CreateEncryptDialogFragment newInstance(String notebookId) {
        CreateEncryptDialogFragment dialog = new CreateEncryptDialogFragment();
        Bundle args = new Bundle();
        args.putString("notebookId", notebookId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Defers dismiss to a main-loop message because the dismissal is triggered from a loader
     * callback.
     */
    private static class DismissHandler extends Handler {
        public static final int DISMISS = 1;
        private final DialogFragment mFragment;

        public DismissHandler(DialogFragment fragment) {
            super();
            mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISMISS:
                    mFragment.dismiss();
                    break;
            }
        }
    }

    private String mNotebookId;
    private Activity mActivity;
    private DismissHandler mHandler;
    /**
     * Non-cancelable and indeterminate so the user stays in place while the note is created.
     */
    private ProgressDialog mProgressDialog;

    private EditText mEnter;
    private EditText mConfirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        mNotebookId = getArguments().getString("notebookId");

        mHandler = new DismissHandler(this);

        // onAttach has already run, so mActivity is set; on the first attach mProgressDialog is
        // still null and the rebuild there is skipped.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.loading));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_create_encrypt, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        mEnter = view.findViewById(R.id.enter_password);
        mConfirm = view.findViewById(R.id.confirm_password);
        Button btnOk = view.findViewById(R.id.ok);
        Button btnCancel = view.findViewById(R.id.cancel);

        // Sends a full back-key press through the root view, so the navigation icon acts like the
        // system back button.
        toolbar.setNavigationOnClickListener((View v) -> {
            View parent = v.getRootView();
            parent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            parent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        btnOk.setOnClickListener((View v) -> {
            // Zero means no error. Both checks run in order, so a mismatch replaces the empty
            // message: enter "" and confirm "" gives the empty-password error, while enter "" and
            // confirm "a" gives the mismatch error.
            int msg = 0;

            String enter = mEnter.getText().toString();
            String confirm = mConfirm.getText().toString();
            if (TextUtils.isEmpty(enter)) {
                msg = R.string.error_empty_password;
            }

            if (!enter.equals(confirm)) {
                msg = R.string.error_password_inconsistent;
            }

            if (msg != 0) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.create_encrypt)
                        .setMessage(msg)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
            } else {
                createEncrypt(mEnter.getText().toString());
            }
        });
        btnCancel.setOnClickListener((View v) -> {
            dismiss();
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
        // A retained instance is attached again to the new activity, so its progress dialog is
        // rebuilt on that activity's window.
        if (mProgressDialog != null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.loading));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across configuration changes, which is why onAttach rebuilds the
        // progress dialog.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Lets the window shrink when the keyboard opens, so the password fields and
                // buttons stay visible.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss listener keeps the retained dialog's teardown from dismissing the
        // fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        // Closes the progress dialog bound to the old activity's window before the view goes away;
        // onAttach builds a fresh one.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        super.onDestroyView();
    }

    private void createEncrypt(final String password) {
        // Note id from the current time in milliseconds, e.g. 1234 gives "note_1234". The
        // callbacks below capture it, so the editor opens the same note.
        final String objId = "note_" + System.currentTimeMillis();

        Bundle args = new Bundle();
        args.putString("noteId", objId);
        args.putString("noteTitle", getString(R.string.untitled_note));
        args.putString("notebookId", mNotebookId);
        args.putString("password", password);

        LoaderUtil.runLoader(this, 410, args, new LoaderManager.LoaderCallbacks<Result<Void>>() {

            @Override
            public Loader<Result<Void>> onCreateLoader(int id, Bundle args) {
                CreateNoteLoader l = new CreateNoteLoader(mActivity);
                l.setNoteId(args.getString("noteId"));
                l.setTitle(args.getString("noteTitle"));
                l.setNotebookId(args.getString("notebookId"));
                l.setEncrypt(true);
                // Uses the captured password rather than one read from the args bundle.
                l.setPassword(password);
                return l;
            }

            @Override
            public void onLoadFinished(Loader<Result<Void>> loader, Result<Void> data) {

                // The Result is not checked. The password is stored under the new id, the editor
                // opens on the note as encrypted with the notebook filter, and only then is the
                // dialog dismissed and the progress hidden.
                NetUtils.setNotePassword(mActivity, objId, password);
                Intent intent = new Intent(mActivity, EditorActivity.class);
                intent.putExtra("caller", mActivity.getClass());
                intent.putExtra("noteFilter", Common.Filter.NOTEBOOK);
                intent.putExtra("notebookId", mNotebookId);
                intent.putExtra("noteId", objId);
                intent.putExtra("encrypt", true);
                intent.putExtra("password", password);
                intent.putExtra("editAction", 200);

                startActivity(intent);

                Message message = Message.obtain();
                message.what = DismissHandler.DISMISS;
                mHandler.sendMessage(message);

                mProgressDialog.hide();
            }

            @Override
            public void onLoaderReset(Loader<Result<Void>> loader) {
            }
        });

        // Shown right after the loader starts and hidden in onLoadFinished.
        mProgressDialog.show();
    }
}
