/*
 * Shows a password dialog that encrypts or decrypts one note, depending on the Action passed to
 * newInstance. The Action chooses the layout; the encrypt layout adds a confirmation field. OK
 * checks the input and then runs EncryptNoteTask or DecryptNoteTask on the thread pool. A task
 * failure shows an error and leaves the dialog open so the user can try again. A task success
 * stores the result and dismisses the dialog. onDismiss then reports to the host either the
 * success, with the content and keys, or a failure for any other way of closing. After the view is
 * created, the dialog checks that the note's content file exists and closes itself if it does not.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.tasks.DecryptNoteTask;
import com.zalvono.dsnote.tasks.EncryptNoteTask;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.NoteUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class EncryptDecryptDialogFragment extends DialogFragment implements
        EdgeToEdgeHelper.ImeInsetsAware {

    public static final String TAG = "EncryptDecryptDialogFragment";

    /**
     * Supplied by the caller. It selects the layout and the task to run, and it is passed back in
     * both callbacks.
     */
    public static enum Action {
        ENCRYPT,
        DECRYPT
    }

    private Activity mActivity;
    private View mView;
    private String mTitle;
    private String mDialogTitle;
    private Action mAction;

    private EditText mEnter;
    private EditText mConfirm;

    private EncryptNoteTask mEncryptTask;
    private DecryptNoteTask mDecryptTask;

    private Callbacks mCallbacks;

    private String mNoteId;
    /**
     * Set only by a task's completion listener and read in onDismiss. Cancel, Back, or a failed
     * attempt leaves it false, so the host receives onOperationFailed.
     */
    private boolean mSuccess = false;
    private String mContent;
    /**
     * After encryption, old is null and new is the entered password. After decryption, old is the
     * entered password and new is null.
     */
    private String mOldPassword;
    private String mNewPassword;

    public interface Callbacks {
        void onOperationSucceed(Action action, String content, String oldKey, String newKey);

        void onOperationFailed(Action action);
    }

    public static EncryptDecryptDialogFragment newInstance(String title, String subtitle, Action action, String nID) {
        EncryptDecryptDialogFragment fragment = new EncryptDecryptDialogFragment();

        // Save the input into a bundle and pass into the DialogFragment
        Bundle args = new Bundle();
        // The Action enum is stored as a Serializable and cast back in onCreate.
        args.putSerializable("action", action);
        args.putString("noteId", nID);
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * This method will only be called once when the retained Fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        // Initial data
        mAction = (Action) getArguments().getSerializable("action");
        mNoteId = getArguments().getString("noteId");
        mTitle = getArguments().getString("title");
        mDialogTitle = getArguments().getString("subtitle");

        ProgressDialog dialog = new ProgressDialog(mActivity);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));
        dialog.setOnCancelListener(dialog1 -> {
            if (mEncryptTask != null && !mEncryptTask.isComplete()) {
                mEncryptTask.abort();
            }

            if (mDecryptTask != null && !mDecryptTask.isComplete()) {
                mDecryptTask.abort();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // mConfirm is read only when the action is ENCRYPT, so the decrypt layout does not need a
        // confirm_password view.
        switch (mAction) {
            case ENCRYPT:
                mView = inflater.inflate(R.layout.fragment_dialog_create_encrypt, container, false);
                break;

            case DECRYPT:
                mView = inflater.inflate(R.layout.fragment_dialog_create_plain, container, false);
                break;
        }

        Toolbar toolbar = mView.findViewById(R.id.toolbar);
        mEnter = mView.findViewById(R.id.enter_password);
        mConfirm = mView.findViewById(R.id.confirm_password);
        Button ok = mView.findViewById(R.id.ok);
        Button cancel = mView.findViewById(R.id.cancel);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View rootView = v.getRootView();
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        toolbar.setTitle(mTitle);

        ok.setOnClickListener(view -> {
            String password = mEnter.getText().toString();
            // A res of 0 means the input is valid. Later checks overwrite earlier ones: for
            // ENCRYPT with enter "" and confirm "a", res first becomes error_empty_password and
            // then error_password_inconsistent, which is the message shown.
            int res = 0;

            if (TextUtils.isEmpty(password)) {
                res = R.string.error_empty_password;
            }

            if (mAction == Action.ENCRYPT) {
                if (!password.equals(mConfirm.getText().toString())) {
                    res = R.string.error_password_inconsistent;
                }
            }

            // show error message
            if (res != 0) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(mDialogTitle)
                        .setMessage(res)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
            } else {
                // Reads the same text that was just validated and passes it to the task as the
                // key.
                String key = mEnter.getText().toString();

                switch (mAction) {
                    case ENCRYPT:
                        doEncrypt(mNoteId, key);
                        break;

                    case DECRYPT:
                        doDecrypt(mNoteId, key);
                        break;
                }
            }
        });

        cancel.setOnClickListener(view -> {
            // Dismissing without a completed task makes onDismiss report onOperationFailed.
            dismiss();
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        // While the instance is retained, detaching the dismiss listener keeps the view teardown
        // from running onDismiss and reporting a result to the host.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Setup the window + soft-keyboard: resize your app
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        super.onViewCreated(view, savedInstanceState);

        // The check is posted to this thread's message queue, so it runs after onViewCreated
        // returns.
        Handler handler = new Handler();
        handler.post(() -> {
            File file = NoteUtils.getContentFile(mNoteId);
            // A missing content file shows an error whose OK button dismisses the dialog, which
            // the host receives as a failure.
            if (file == null || !file.exists()) {
                new ErrMsg(mActivity)
                        .setTitle(mDialogTitle)
                        .setMessage(R.string.error_note_not_sync)
                        .setPositiveButton(R.string.str_ok, (dialog1, which) -> dismiss())
                        .show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (Activity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);
    }

    /**
     * Reports exactly one result per dismissal, chosen by mSuccess.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallbacks != null) {
            if (mSuccess) {
                mCallbacks.onOperationSucceed(mAction, mContent, mOldPassword, mNewPassword);
            } else {
                mCallbacks.onOperationFailed(mAction);
            }
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /************************************************************************
     *
     * Encrypt and Decrypt
     *
     ************************************************************************/
    private void doEncrypt(String nID, final String password) {
        // An unfinished earlier task is aborted before a new task replaces it in mEncryptTask.
        if (mEncryptTask != null && !mEncryptTask.isComplete()) {
            mEncryptTask.abort();
        }
        mEncryptTask = new EncryptNoteTask();
        mEncryptTask.setNoteId(nID);
        mEncryptTask.setKey(password);
        mEncryptTask.setOnGenericExceptionListener(throwable -> {
            // show error message
            mSuccess = false;
            int res = R.string.error_password;

            if (throwable instanceof FileNotFoundException) {
                res = R.string.error_note_not_sync;
            }

            new AlertDialog.Builder(mActivity)
                    .setTitle(mDialogTitle)
                    .setMessage(res)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
        });
        mEncryptTask.setOnCompleteListener(content -> {
            // The result is stored before dismiss() so that onDismiss can pass it to
            // onOperationSucceed.
            mSuccess = true;
            mContent = content;
            mOldPassword = null;
            mNewPassword = password;
            dismiss();
        });
        // Runs on the shared thread pool rather than the serial AsyncTask executor.
        mEncryptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Mirrors doEncrypt, except that on success the entered password becomes the old key and the
     * new key is null.
     */
    private void doDecrypt(String nID, final String password) {
        if (mDecryptTask != null && !mDecryptTask.isComplete()) {
            mDecryptTask.abort();
        }
        mDecryptTask = new DecryptNoteTask();
        mDecryptTask.setNoteId(nID);
        mDecryptTask.setKey(password);
        mDecryptTask.setOnGenericExceptionListener(throwable -> {
            // show error message
            mSuccess = false;
            int res = R.string.error_password;

            if (throwable instanceof FileNotFoundException) {
                res = R.string.error_note_not_sync;
            }

            new AlertDialog.Builder(mActivity)
                    .setTitle(mDialogTitle)
                    .setMessage(res)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
        });
        mDecryptTask.setOnCompleteListener(content -> {
            mSuccess = true;
            mContent = content;
            mOldPassword = password;
            mNewPassword = null;
            dismiss();
        });
        mDecryptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
