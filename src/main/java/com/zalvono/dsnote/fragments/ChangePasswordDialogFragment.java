/*
 * Lets the user re-encrypt one note under a new password. Clicking OK checks the new and confirm
 * fields, then runs an EncryptNoteTask with the old password. When the task delivers content,
 * changePassword starts a CopyNoteLoader that writes the note back into the same notebook with
 * ENCRYPT_TO_ENCRYPT and both passwords. One ProgressDialog is shown while this runs and is hidden
 * on failure or on completion; cancelling it aborts the task. After the loader finishes, dismissal
 * goes through DismissHandler as a separate message rather than running inside the loader
 * callback, and the instance is retained across configuration changes.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.CopyNoteLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.tasks.EncryptNoteTask;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NoteUtils;

import java.io.File;

public class ChangePasswordDialogFragment extends DialogFragment
        implements EdgeToEdgeHelper.ImeInsetsAware {
    public static final String TAG = ChangePasswordDialogFragment.class.getSimpleName();

    /**
     * Dismisses the wrapped fragment when it gets a DISMISS message and ignores other codes.
     * Sending a message lets onLoadFinished return before the fragment is dismissed.
     */
    private static class DismissHandler extends Handler {
        public static final int DISMISS = 1;

        private final DialogFragment mFragment;

        public DismissHandler(DialogFragment fragment) {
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

    public interface Callbacks {
    }

    /**
     * Kept in a field so the progress dialog's cancel listener can abort a task that is still
     * running.
     */
    private EncryptNoteTask mCipherTask;
    private DismissHandler mHandler;

    private Activity mActivity;

    private EditText mOld;
    private EditText mNew;
    private EditText mConfirm;
    /**
     * Created in onCreateView and shared by the OK handler, the task listeners and onLoadFinished;
     * onDestroy dismisses it.
     */
    private ProgressDialog mProgressDialog;
    private String mNoteId;
    private String mNotebookId;

    /**
     * Puts both ids in the arguments bundle, which onCreate reads back; the notebook id later
     * becomes the copy destination, so the note stays in its own notebook.
     */
    public static ChangePasswordDialogFragment newInstance(String noteId, String notebookId) {
        ChangePasswordDialogFragment fragment = new ChangePasswordDialogFragment();
        Bundle args = new Bundle();
        args.putString("noteId", noteId);
        args.putString("notebookId", notebookId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        mNoteId = getArguments().getString("noteId");
        mNotebookId = getArguments().getString("notebookId");
        // Created in onCreate on the main thread, so the handler uses that thread's looper and
        // runs DISMISS there.
        mHandler = new DismissHandler(this);
    }

    @Override
    @Nullable
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_dialog_change_password, container, false);

        Toolbar toolbar = parent.findViewById(R.id.toolbar);
        mOld = parent.findViewById(R.id.old_password);
        mNew = parent.findViewById(R.id.new_password);
        mConfirm = parent.findViewById(R.id.confirm_password);
        Button ok = parent.findViewById(R.id.ok);
        Button cancel = parent.findViewById(R.id.cancel);

        // Sends a BACK key down and up pair to the root view so the navigation icon acts like the
        // system back button.
        toolbar.setNavigationOnClickListener(v -> {
            // Make the activity closed, pass 'back button pressed.'
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        // The checks run in order and the mismatch check runs last, so it wins. New "" with
        // confirm "x" reports the inconsistency error, while both empty reports the empty-password
        // error.
        ok.setOnClickListener(view -> {
            final String newPass = mNew.getText().toString();
            final String confirmPass = mConfirm.getText().toString();
            int msgId = 0;
            if (TextUtils.isEmpty(newPass)) {
                msgId = R.string.error_empty_password;
            }
            if (!newPass.equals(confirmPass)) {
                msgId = R.string.error_password_inconsistent;
            }

            if (msgId != 0) { //Something error
                new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.create_encrypt)
                    .setMessage(msgId)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
            } else {
                // The old password is read only after validation. It goes to the task and, through
                // the completion listener, to changePassword.
                final String oldPass = mOld.getText().toString();
                mCipherTask = new EncryptNoteTask();
                mCipherTask.setNoteId(mNoteId);
                mCipherTask.setOldPassword(oldPass);
                mCipherTask.setKey(newPass);
                // Every exception from the task is reported to the user as a wrong original
                // password, after the spinner is hidden.
                mCipherTask.setOnGenericExceptionListener(e -> {
                    mProgressDialog.hide();
                    showIncorrectOrigPassword();
                });
                mCipherTask.setOnCompleteListener(content ->
                        ChangePasswordDialogFragment.this
                        .changePassword(content, oldPass, newPass));
                // The thread pool executor keeps this task from queuing behind other AsyncTasks on
                // the default serial executor.
                mCipherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mProgressDialog.show();
            }
        });

        cancel.setOnClickListener(view -> dismiss());

        // The OK handler and the task listeners read this field only when they run, after
        // onCreateView has returned, so creating it here, after they are set up, is enough.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.loading));
        // Cancelling aborts the task only if it has not completed, then destroys loader 408.
        mProgressDialog.setOnCancelListener(dialog -> {
            if (null != mCipherTask
                    && !mCipherTask.isComplete()) {
                mCipherTask.abort();
            }
            LoaderManager.getInstance(ChangePasswordDialogFragment.this).destroyLoader(408);
        });
        return parent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // ADJUST_RESIZE shrinks the dialog window when the soft keyboard opens, so the password
        // fields stay visible.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        super.onViewCreated(view, savedInstanceState);

        // Posting defers the check until the current main-thread work has finished. If the note
        // has no content file on disk, an error is shown and its OK button dismisses this
        // fragment.
        new Handler().post(() -> {
            final File content = NoteUtils.getContentFile(mNoteId);
            if (null == content || !content.exists()) {
                new ErrMsg(mActivity)
                    .setTitle(R.string.copy)
                    .setMessage(R.string.error_note_not_sync)
                    .setPositiveButton(R.string.str_ok,
                            (dialog1, which) -> dismiss())
                    .show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is an Activity; any other context makes this cast throw
        // ClassCastException.
        mActivity = (Activity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dialog is destroyed on a configuration change. Clearing
        // its dismiss listener keeps that teardown from dismissing this fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the progress dialog's window from outliving the fragment.
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Called from the task's exception listener once the progress dialog has been hidden.
     */
    private void showIncorrectOrigPassword() {
        new AlertDialog.Builder(mActivity)
            .setTitle(R.string.create_encrypt)
            .setMessage(R.string.error_password)
            .setPositiveButton(R.string.str_ok, null).show();
    }

    /**
     * Reached from the task's completion listener with the content it delivered. Loader 403 copies
     * the note into its own notebook using both passwords. The Result is not inspected, so every
     * finished load hides the spinner and dismisses this fragment.
     */
    private void changePassword(final String content,
            final String oldPassword,
            final String newPassword) {
        Bundle copyArgs = new Bundle();
        copyArgs.putString("noteId", mNoteId);
        copyArgs.putString("notebookId", mNotebookId);
        // The note and notebook ids travel in the bundle to onCreateLoader, while the content and
        // passwords are captured from this method's parameters by the anonymous callbacks.
        LoaderUtil.runLoader(this, 403, copyArgs,
                new LoaderManager.LoaderCallbacks<Result<Integer>>() {

                    @Override
                    public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                        String noteId = args.getString("noteId");
                        String notebookId = args.getString("notebookId");
                        CopyNoteLoader loader = new CopyNoteLoader(mActivity);
                        loader.setNoteId(noteId);
                        loader.setDestNotebookId(notebookId);
                        loader.setEncAction(CopyMoveDialogFragment.EncAction.ENCRYPT_TO_ENCRYPT);
                        loader.setContent(content);
                        loader.setOldPassword(oldPassword);
                        loader.setNewPassword(newPassword);
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Integer>> loader,
                            Result<Integer> result) {
                        mProgressDialog.hide();
                        Message msg = Message.obtain();
                        msg.what = DismissHandler.DISMISS;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onLoaderReset(Loader<Result<Integer>> loader) {
                    }
                });
    }

}
