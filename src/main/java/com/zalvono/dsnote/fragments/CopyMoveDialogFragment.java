/*
 * Shows a dialog that lists the linked account's notebooks so that one or more notes can be copied
 * or moved into the notebook the user picks. onCreate reads the arguments that newInstance stored.
 * A cursor loader fills the list on each resume, and the current notebook is pre-checked once rows
 * arrive. Tapping a row records the target id, and OK starts a copy or move loader that reports
 * through Callbacks and then dismisses the dialog by a handler message. For copies that change
 * encryption, a password dialog opens first, and its content and passwords are kept in fields for
 * the copy loader.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressDialogFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.CopyNoteLoader;
import com.zalvono.dsnote.loaders.MoveNoteLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class CopyMoveDialogFragment extends ProgressDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "CopyMoveDialogFragment";

    public static final String ACTION = "action";
    public static final String ACTION_COPY = "copy";
    public static final String ACTION_MOVE = "move";

    /**
     * The caller picks this mode and it is stored in the arguments. PLAIN_TO_ENCRYPT and
     * ENCRYPT_TO_PLAIN open a password dialog and hand a password and content to the copy loader.
     * NONE and ENCRYPT_TO_ENCRYPT take the default path in onViewCreated and pass no password.
     */
    public enum EncAction {
        NONE,
        PLAIN_TO_ENCRYPT,
        ENCRYPT_TO_PLAIN,
        ENCRYPT_TO_ENCRYPT;
    }

    /**
     * Receives the original note id list and the chosen notebook id after a loader finishes,
     * whatever the loader's Result holds.
     */
    public interface Callbacks {
        void onCopyCompleted(ArrayList<String> noteIds, String destNotebookId);
        void onMovedCompleted(ArrayList<String> noteIds, String destNotebookId);
    }

    /**
     * The shorter factories wrap a single id in a one-element list and default the notebook to
     * null and the mode to NONE before delegating to the full factory.
     */
    public static CopyMoveDialogFragment newInstance(String action, String noteId, String notebookId) {
        ArrayList<String> noteIds = new ArrayList<>();
        noteIds.add(noteId);
        return newInstance(action, noteIds, notebookId, EncAction.NONE);
    }

    public static CopyMoveDialogFragment newInstance(String action, String noteId, String notebookId, EncAction encAction) {
        ArrayList<String> noteIds = new ArrayList<>();
        noteIds.add(noteId);
        return newInstance(action, noteIds, notebookId, encAction);
    }

    public static CopyMoveDialogFragment newInstance(String action, ArrayList<String> noteIds) {
        return newInstance(action, noteIds, null, EncAction.NONE);
    }

    public static CopyMoveDialogFragment newInstance(String action, ArrayList<String> noteIds, String notebookId) {
        return newInstance(action, noteIds, notebookId, EncAction.NONE);
    }

    /**
     * Everything goes into the fragment arguments so it survives recreation, and onCreate reads it
     * back under the same keys.
     */
    public static CopyMoveDialogFragment newInstance(String action, ArrayList<String> noteIds, String notebookId, EncAction encAction) {
        CopyMoveDialogFragment dialog = new CopyMoveDialogFragment();
        Bundle args = new Bundle();
        args.putString(ACTION, action);
        args.putString("notebookId", notebookId);
        args.putStringArrayList("noteIds", noteIds);
        args.putSerializable("encrypt", encAction);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Runs dismiss from a later main-loop message instead of inside a loader callback, where
     * fragment transactions such as dismiss may not be run directly.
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

    private String mAction;
    private ArrayList<String> mNoteIds;
    private String mNotebookId;
    /**
     * The target notebook, set by a row tap or by the pre-check in onLoadFinished; it stays null
     * until one of them runs.
     */
    private String mSelectNotebookId;
    private Activity mActivity;
    private NotebookAdapter mAdapter;
    private Callbacks mCallbacks;
    private DismissHandler mHandler;
    private View mHeaderView;
    private View mView;
    private ListView mListView;
    private EncAction mEncAction;
    /**
     * Written only by the password dialog's success callback and read when the copy loader is
     * built, so they hold values only if that dialog succeeded before OK was pressed.
     */
    private String mContent;
    private String mOldPassword;
    private String mNewPassword;

    /**
     * Binds each notebook row to a checkbox item; the view holder saves one findViewById per
     * recycled row.
     */
    private class NotebookAdapter extends CursorAdapter {
        private class ViewHolder {
            public CheckBox title;
        }

        public NotebookAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_notebook_chk, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.title = view.findViewById(R.id.title);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            ViewHolder holder = (ViewHolder) view.getTag();
            // A null or empty title shows the default notebook name, and a leading space is added
            // in every case, e.g. "Work" is shown as " Work".
            title = " " + ((TextUtils.isEmpty(title)) ? getString(R.string.default_notebook) : title);
            holder.title.setText(title);
            // The row's object_id is kept as the checkbox tag next to its title.
            holder.title.setTag(objectId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        Bundle args = getArguments();
        mAction = args.getString(ACTION);
        mNotebookId = args.getString("notebookId");
        mNoteIds = args.getStringArrayList("noteIds");
        mEncAction = (EncAction) args.getSerializable("encrypt");

        // Created here on the main thread, so its messages are handled on the main looper.
        mHandler = new DismissHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Header and body are inflated here but only kept in fields; onActivityCreated installs
        // them into the progress layout that this method returns.
        mHeaderView = inflater.inflate(R.layout.fragment_dialog_notebooks_hd, container, false);
        Toolbar toolbar = mHeaderView.findViewById(R.id.toolbar);
        ImageView btnEdit = mHeaderView.findViewById(R.id.edit);
        if (mAction.equals(ACTION_COPY)) {
            toolbar.setTitle(R.string.copy);
        } else if (mAction.equals(ACTION_MOVE)) {
            toolbar.setTitle(R.string.move);
        }
        // Sends a full back-key press through the root view, so the navigation icon acts like the
        // system back button.
        toolbar.setNavigationOnClickListener((View v) -> {
            View parent = v.getRootView();
            parent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            parent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });
        btnEdit.setOnClickListener((View v) -> {
            Utils.createNotebook(mActivity, this);
        });

        mView = inflater.inflate(R.layout.fragment_dialog_notebooks, container, false);
        mListView = mView.findViewById(R.id.lv_notebooks);

        Button btnOk = mView.findViewById(R.id.ok);
        Button btnCancel = mView.findViewById(R.id.cancel);
        // The shared notebook layout may hold a reset control, which has no use here and is hidden
        // when present.
        View resetView = mView.findViewById(R.id.reset);
        if (resetView != null) {
            resetView.setVisibility(View.GONE);
        }

        // Reads the target id from the adapter's cursor at the tapped position, not from the row
        // view.
        mListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(position);
            mSelectNotebookId = cursor.getString(cursor.getColumnIndex("object_id"));
        });

        mAdapter = new NotebookAdapter(mActivity);
        mListView.setAdapter(mAdapter);

        // The action string picks the loader; any value other than copy or move makes OK do
        // nothing.
        btnOk.setOnClickListener((View v) -> {
            if (mAction.equals(ACTION_COPY)) {
                copy();
            } else if (mAction.equals(ACTION_MOVE)) {
                move();
            }
        });
        btnCancel.setOnClickListener((View v) -> {
            dismiss();
        });

        return inflater.inflate(R.layout.fragment_dialog_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The defaults describe a decrypting copy. PLAIN_TO_ENCRYPT overrides the title and action
        // and then falls through into the shared code that shows the password dialog.
        EncryptDecryptDialogFragment.Action action = EncryptDecryptDialogFragment.Action.DECRYPT;
        String title = getResources().getString(R.string.copy_to_unencrypt);
        String okBtnCaption = getResources().getString(R.string.copy);

        switch (mEncAction) {
            case PLAIN_TO_ENCRYPT:
                title = getResources().getString(R.string.create_encrypt);
                action = EncryptDecryptDialogFragment.Action.ENCRYPT;
            case ENCRYPT_TO_PLAIN:
                String encTag= EncryptDecryptDialogFragment.TAG;

                // Skips showing a second password dialog when one with this tag already exists,
                // such as after the retained fragment's view is rebuilt.
                if (requireFragmentManager().findFragmentByTag(encTag) == null) {
                    // Get the first note to set password.
                    String noteId = mNoteIds.get(0);
                    EncryptDecryptDialogFragment newFragment = EncryptDecryptDialogFragment.newInstance(title, okBtnCaption, action, noteId);
                    newFragment.setCallbacks(new EncryptDecryptDialogFragment.Callbacks() {
                        @Override
                        public void onOperationSucceed(final EncryptDecryptDialogFragment.Action action, final String content, final String oldPassword, final String newPassword) {
                            mContent = content;
                            mOldPassword = oldPassword;
                            mNewPassword = newPassword;
                        }

                        @Override
                        public void onOperationFailed(final EncryptDecryptDialogFragment.Action action) {
                            // A failed password step abandons the whole copy. The isAdded check
                            // avoids dismissing a removed fragment, and the state-loss variant
                            // still works after state was saved.
                            if (isAdded()) {
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                    newFragment.show(requireFragmentManager(), encTag);
                }
                break;
            default:
                // check existence of note file
                new Handler().post(() -> {
                    for(String noteId : mNoteIds) {
                        File f = NoteUtils.getContentFile(noteId);
                        if (f == null || !f.exists()) {
                            new ErrMsg(mActivity)
                                    .setTitle((mAction.equals(ACTION_COPY)) ? R.string.copy : R.string.move)
                                    .setMessage(R.string.error_note_not_sync)
                                    .setPositiveButton(R.string.str_ok, (DialogInterface dialog, int which) -> dismiss())
                                    .show();
                            break;
                        }
                    }
                });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across configuration changes, so the selection, password fields and
        // running loaders survive.
        setRetainInstance(true);

        setHeaderView(mHeaderView);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onDestroyView() {
        // A retained instance's dialog is torn down with its view; clearing the dismiss listener
        // first keeps that teardown from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used by the adapter, loaders and dialogs; the cast expects the host context to be an
        // Activity.
        mActivity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The notebook query starts on each resume and is destroyed on each pause, so returning to
        // the dialog queries the notebooks again.
        LoaderManager.getInstance(this).initLoader(300, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(300);
        super.onPause();
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Notes and target travel in the loader args, but the mode, passwords and content are read
     * from fields when the loader is created; the target is whatever mSelectNotebookId holds when
     * OK is pressed.
     */
    private void copy() {
        final Bundle args = new Bundle();
        args.putStringArrayList("noteIds", mNoteIds);
        args.putString("notebookId", mSelectNotebookId);

        LoaderUtil.runLoader(this, 403, args, new LoaderManager.LoaderCallbacks<Result<Integer>>() {

            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                ArrayList<String> noteIds = args.getStringArrayList("noteIds");
                String notebookId = args.getString("notebookId");

                CopyNoteLoader l = new CopyNoteLoader(mActivity);
                l.setNoteIds(noteIds);
                l.setDestNotebookId(notebookId);
                l.setEncAction(mEncAction);

                // Only the two password-changing modes hand over content from the password dialog:
                // the new password when encrypting, the old one when decrypting.
                switch (mEncAction) {
                    case PLAIN_TO_ENCRYPT:
                        l.setNewPassword(mNewPassword);
                        l.setContent(mContent);
                        break;
                    case ENCRYPT_TO_PLAIN:
                        l.setOldPassword(mOldPassword);
                        l.setContent(mContent);
                        break;
                }
                return l;
            }

            @Override
            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                // The Result is not inspected; callers are told the copy completed, and the dialog
                // is then dismissed through the handler.
                if (mCallbacks != null)
                    mCallbacks.onCopyCompleted(mNoteIds, mSelectNotebookId);

                Message message = Message.obtain();
                message.what = DismissHandler.DISMISS;
                mHandler.sendMessage(message);
            }

            @Override
            public void onLoaderReset(Loader<Result<Integer>> loader) {
            }
        });
    }

    /**
     * Same flow as copy but with no encryption data; the move loader needs only the note ids and
     * the target notebook.
     */
    private void move() {
        final Bundle args = new Bundle();
        args.putStringArrayList("noteIds", mNoteIds);
        args.putString("notebookId", mSelectNotebookId);

        LoaderUtil.runLoader(this, 405, args, new LoaderManager.LoaderCallbacks<Result<Integer>>() {

            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                ArrayList<String> noteIds = args.getStringArrayList("noteIds");
                String notebookId = args.getString("notebookId");

                MoveNoteLoader l = new MoveNoteLoader(mActivity);
                l.setNoteIds(noteIds);
                l.setDestNotebookId(notebookId);
                return l;
            }

            @Override
            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                if (mCallbacks != null)
                    mCallbacks.onMovedCompleted(mNoteIds, mSelectNotebookId);

                Message message = Message.obtain();
                message.what = DismissHandler.DISMISS;
                mHandler.sendMessage(message);
            }

            @Override
            public void onLoaderReset(Loader<Result<Integer>> loader) {
            }
        });
    }

    /**
     * Only id 300 is served: notebooks whose owner column equals the linked account id, sorted by
     * title without regard to case. Any other id throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 300:
                long owner = NetUtils.getLinkedUID(mActivity);

                return new CursorLoader(mActivity,
                        NoteProvider.CONTENT_URI_NOTEBOOKS,
                        new String[] {"_id", "object_id", "title", "preset"},
                        "owner = ?",
                        new String[] {Long.toString(owner)},
                        "title collate nocase asc");
        }
        throw new IllegalArgumentException("An invalid Loader id was passed in.");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With a null or empty cursor the adapter keeps its old cursor and hideProgress gets true
        // instead of false.
        if (data != null && data.getCount() > 0) {
            hideProgress(false);

            mAdapter.swapCursor(data);

            // Posted so the list has taken the new cursor before rows are checked. A choice
            // already made wins over the notebook passed in; e.g. with mSelectNotebookId null and
            // mNotebookId "nb1", the row whose object_id matches "NB1" in any case is checked and
            // "nb1" becomes the target. With no match, nothing is checked and the target is
            // unchanged.
            new Handler().post(() -> {
                // check the selected (or current) notebook in the list.
                String selectNotebookId = (mSelectNotebookId != null) ? mSelectNotebookId : mNotebookId;
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Cursor cursor = mAdapter.getCursor();
                    cursor.moveToPosition(i);
                    String id = cursor.getString(cursor.getColumnIndex("object_id"));
                    if (id.equalsIgnoreCase(selectNotebookId)) {
                        mSelectNotebookId = selectNotebookId;
                        mListView.setItemChecked(i, true);
                        break;
                    }
                }
            });
        } else {
            hideProgress(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor when the loader is reset, e.g. by destroyLoader in onPause, so the
        // adapter holds no released cursor.
        if (mAdapter != null)
            mAdapter.swapCursor(null);
    }

}
