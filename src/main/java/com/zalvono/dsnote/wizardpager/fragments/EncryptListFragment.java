/*
 * Wizard page that lists the encrypted notes of an export, lets the user unlock each with a
 * password, then builds the export archive in a progress dialog. Ids given to setNotebookIds start
 * loader 400, whose ExportDao arrives in onLoadFinished; its encrypted notes fill the adapter, or
 * with none the dialog opens at once. Decrypting writes plain content into the same note objects
 * the ExportDao holds, so the later ExportTask sees it. mCompressPrompt is non-null while the
 * dialog is up and blocks a second one; results go to the host through Callbacks.
 */
package com.zalvono.dsnote.wizardpager.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.ExportDao;
import com.zalvono.dsnote.daos.ExportNoteDao;
import com.zalvono.dsnote.daos.ExportNotebookDao;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.GenerateExportLoader;
import com.zalvono.dsnote.tasks.DecryptNoteTask;
import com.zalvono.dsnote.tasks.ExportTask;
import com.zalvono.dsnote.utils.FileHelper;
import com.zalvono.dsnote.views.ExportNoteView;
import com.zalvono.dsnote.wizardpager.pages.EncryptListPage;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EncryptListFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<ExportDao> {
    private static final String TAG = "EncryptListFragment";
    private static final String ARG_KEY = "key";

    private Activity mActivity;
    private View mView;
    private AlertDialog mCompressPrompt;
    private Callbacks mCallbacks;
    private ExportTask mExportTask;
    private ArrayList<String> mNotebookIds;
    private EncryptAdapter mAdapter;
    private ExportDao mExportDao;

    public static EncryptListFragment newInstance(String key) {
        EncryptListFragment fragment = new EncryptListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast comes before the Callbacks check, so a context that is not an Activity fails
        // here with a ClassCastException first.
        mActivity = (Activity)context;

        // The host must implement Callbacks; anything else fails at attach time rather than on the
        // first button press.
        if (!(context instanceof Callbacks)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG + ".Callbacks");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getArguments().getString(ARG_KEY);
        EncryptListPage page = (EncryptListPage)mCallbacks.onGetPage(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is only kept in mView; the view returned is ProgressFragment's own,
        // and mView becomes its content in onActivityCreated, which runs after this.
        mView = inflater.inflate(R.layout.fragment_export_encrypts, container, false);
        final ListView encryptsView = mView.findViewById(R.id.lv_encrypts);
        final Button nextButton = mView.findViewById(R.id.next);
        final Button prevButton = mView.findViewById(R.id.prev);

        encryptsView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new EncryptAdapter(mActivity);
        encryptsView.setAdapter(mAdapter);

        // Next opens the export dialog; if no ExportDao has loaded yet, compress closes it again
        // at once and nothing is exported.
        nextButton.setOnClickListener(v -> showCompressPrompt());

        prevButton.setOnClickListener(v -> mCallbacks.onPrevClicked());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retaining the instance keeps mNotebookIds, mExportDao and any running ExportTask across
        // a configuration change.
        setRetainInstance(true);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connects to the loader only when ids were supplied; after a pause the kept loader hands
        // back its data. With null or empty ids the list stays in its progress state.
        if (mNotebookIds != null && !mNotebookIds.isEmpty()) {
            LoaderManager.getInstance(this).initLoader(400, null, this);
        }
    }

    public void setNotebookIds(ArrayList<String> ids) {
        mNotebookIds = ids;

        if (mNotebookIds != null && !mNotebookIds.isEmpty()) {
            // restartLoader drops any earlier result and forceLoad starts loading at once; null or
            // empty ids leave the current loader as it was.
            LoaderManager.getInstance(this).restartLoader(400, null, this).forceLoad();
        }
    }

    private void showCompressPrompt() {
        // The title is fixed; only the positive label changes, to unlink when the launching intent
        // sets the unlinkAfterExport extra.
        int title = R.string.exporting;
        int btn_posi = R.string.done;   // positive button

        if (mCompressPrompt != null) {
            //don't show again of an existing prompt
            return;
        }

        final Intent intent = mActivity.getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("unlinkAfterExport", false)) {
                btn_posi = R.string.unlink;
            }
        }

        final View view = View.inflate(mActivity, R.layout.dialog_export_notebook, null);
        // The positive button gets no listener here; it is hidden below and only given a label,
        // action and visibility when the export completes.
        mCompressPrompt = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(btn_posi, null)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    mCompressPrompt = null;
                })
                .setOnDismissListener(dialog -> {
                    // Runs on every close, including the early dismiss in compress and the error
                    // path, so the next Next press can open a fresh dialog and an unfinished
                    // export is aborted.
                    mCompressPrompt = null;

                    if (mExportTask != null && !mExportTask.isComplete()) {
                        mExportTask.abort();
                    }
                })
                .create();

        // Back presses and outside taps cannot close it, so the dialog only ends through its
        // buttons or code.
        mCompressPrompt.setCancelable(false);
        mCompressPrompt.setCanceledOnTouchOutside(false);
        mCompressPrompt.show();

        // AlertDialog creates its buttons in show(), so this lookup has to follow the show call
        // above.
        Button positiveButton = mCompressPrompt.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setVisibility(View.GONE);

        compress(view);
    }

    private void compress(View view) {
        if (mExportDao == null) {
            mCompressPrompt.dismiss();
        } else {
            final TextView notebookView = view.findViewById(R.id.notebook);
            final TextView noteView = view.findViewById(R.id.note);
            final TextView countView = view.findViewById(R.id.count);
            final ProgressBar progressBar = view.findViewById(R.id.progress);

            // Any earlier unfinished export is aborted before mExportTask is replaced, so only one
            // export runs from this fragment.
            if (mExportTask != null && !mExportTask.isComplete()) {
                mExportTask.abort();
            }

            mExportTask = new ExportTask(mActivity);
            // These notebook and note objects are the same ones the adapter lists, so notes
            // decrypted before this point are exported with their decrypted content.
            mExportTask.setNotebookDaoList(mExportDao.getNotebookDaoList());
            mExportTask.setOnProgressUpdateListener(dao -> {
                final String notebookTitle = dao.getNotebookTitle();
                if (notebookTitle != null) {
                    notebookView.setText(notebookTitle);
                }
                final String noteTitle = dao.getNoteTitle();
                if (noteTitle != null) {
                    noteView.setText(noteTitle);
                }

                int finished = dao.getFinished();
                int total = dao.getTotal();
                countView.setText(finished + "/" + total);
                // Percent done in double arithmetic: finished 3 of total 8 gives 300/8 = 37.5,
                // cast down to 37. With total 0 and finished 0 the result is NaN, which the cast
                // turns into 0.
                progressBar.setProgress((int)((finished * 100d) / total));
            });
            mExportTask.setOnGenericExceptionListener(e -> {
                // Dismissing first also aborts the task through the dismiss listener if it is
                // still running; pressing OK on the error then reports the export as cancelled to
                // the host.
                mCompressPrompt.dismiss();
                Log.e(TAG, "export compress failed: ", e);
                new ErrMsg(mActivity)
                        .setTitle(R.string.export_notebook)
                        .setMessage(R.string.error_system)
                        .setPositiveButton(R.string.str_ok, (dialog, which) -> mCallbacks.onCancelled())
                        .show();
            });
            mExportTask.setOnCancelListener(() -> mCallbacks.onCancelled());
            mExportTask.setOnCompleteListener(zipFile -> {
                mCallbacks.onCompressed(zipFile);

                final LinearLayout progressLayout = view.findViewById(R.id.progress_layout);
                progressLayout.setVisibility(View.GONE);
                final TextView completedView = view.findViewById(R.id.completed);
                final String path = getString(R.string.export_success);
                final String format = String.format(Locale.getDefault(), path, FileHelper.trimPathToDownload(zipFile.getPath(), true));
                completedView.setText(format);
                completedView.setVisibility(View.VISIBLE);

                Button negativeButton = mCompressPrompt.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setVisibility(View.GONE);

                int done = R.string.done;
                final Intent intent = mActivity.getIntent();
                if (intent != null) {
                    if (intent.getBooleanExtra("unlinkAfterExport", false)) {
                        done = R.string.unlink;
                    }
                }

                // The positive button was hidden in showCompressPrompt, so after its label and
                // action are replaced it must be made visible again; pressing it calls onFinished
                // and closes the dialog, whose listener then finds a complete task.
                mCompressPrompt.setButton(DialogInterface.BUTTON_POSITIVE, getString(done), (dialog, which) -> mCallbacks.onFinished());
                mCompressPrompt.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            });

            // Runs on the thread pool executor rather than the default serial one, so it can run
            // alongside decrypt tasks.
            mExportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public Loader<ExportDao> onCreateLoader(int id, Bundle args) {
        // Only id 400 is handled; initLoader and restartLoader above both use it.
        if (id == 400) {
            return new GenerateExportLoader(mActivity, mNotebookIds);
        } else {
            throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<ExportDao> loader, ExportDao data) {
        // The content starts as empty and switches to the list only for non-null data, so a null
        // result shows the empty image.
        setContentShown(true);
        setContentEmpty(true);

        mExportDao = data;
        List<ExportNoteDao> encryptList = new ArrayList<>();
        if (data != null) {
            setContentEmpty(false);

            List<Pair<ExportNotebookDao, List<ExportNoteDao>>> notebookDaoList = data.getNotebookDaoList();
            for (Pair<ExportNotebookDao, List<ExportNoteDao>> notebookDaoPair : notebookDaoList) {
                List<ExportNoteDao> noteDaoList = notebookDaoPair.second;
                for (ExportNoteDao noteDao : noteDaoList) {
                    if (noteDao.isEncrypt()) {
                        encryptList.add(noteDao);
                    }
                }
            }

            // With no encrypted notes the list is skipped and the export dialog opens at once. If
            // the view has not been created yet, mAdapter is null and the list is not filled.
            if (encryptList.size() > 0) {
                if (mAdapter != null) {
                    mAdapter.setEncrypts(encryptList);
                }
            } else {
                showCompressPrompt();
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<ExportDao> loader) {
        // Clearing the data makes a later Next press close the dialog without exporting.
        mExportDao = null;
    }

    private class EncryptAdapter extends ArrayAdapter<ExportNoteDao> {
        private List<ExportNoteDao> mEncrypts;
        /**
         * Latest decrypt task per note id, kept so that toggling a note can abort a decrypt still
         * in progress.
         */
        private final Map<String, DecryptNoteTask> mDecryptTaskMap;
        /**
         * Each note's own row, keyed by note id, so its decrypt state and its task's results stay
         * on that note's row when the list scrolls.
         */
        private final Map<String, View> mRows = new HashMap<>();

        private class ViewHolder {
            ExportNoteView itemView;
        }

        public EncryptAdapter(Context context) {
            super(context, R.layout.item_encrypt_note);

            mEncrypts = new ArrayList<>();
            mDecryptTaskMap = new HashMap<>();
        }

        public void setEncrypts(List<ExportNoteDao> encrypts) {
            mEncrypts = encrypts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Count and items come from mEncrypts, not ArrayAdapter's own storage, since the super
            // constructor is given no list.
            return mEncrypts.size();
        }

        @Override
        public ExportNoteDao getItem(int position) {
            return mEncrypts.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(requireContext());
            ViewHolder holder;
            final ExportNoteDao item = getItem(position);
            // convertView is ignored: each note id gets one row for the adapter's life, and rows
            // stay in mRows even after setEncrypts swaps the list.
            View row = mRows.get(item.getNoteId());

            if(null == row) {
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.item_encrypt_note, parent, false);
                holder.itemView = (ExportNoteView)row;
                row.setTag(holder);
                mRows.put(item.getNoteId(), row);
            } else {
                // A note's row keeps the holder stored in its tag.
                holder = (ViewHolder)row.getTag();
            }

            holder.itemView.setTitle(item.getTitle());
            holder.itemView.setOnClickListener(v -> {
                // The encrypt flag is read at click time; it is cleared after a successful
                // decrypt, after which a click toggles the row instead of asking for a password.
                if (item.isEncrypt()) {
                    // show alert for decryption
                    final View view = View.inflate(mActivity, R.layout.dialog_enter_passwd, null);
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.login_password)
                            .setView(view)
                            .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                                final EditText passwordView = ((AlertDialog)dialog).findViewById(R.id.password);
                                final String passwordText = passwordView.getText().toString();
                                decrpyt(item, passwordText, holder);
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    // Drops the note's task entry and aborts the task only if it is still running;
                    // a finished task is just removed.
                    DecryptNoteTask decryptNoteTask = mDecryptTaskMap.remove(item.getNoteId());
                    if (decryptNoteTask != null && !decryptNoteTask.isComplete()) {
                        decryptNoteTask.abort();
                    }

                    holder.itemView.toggle();
                }
            });

            return row;
        }

        /**
         * Failure marks the row failed; success marks it done, stores the plain content in the
         * note object and clears its encrypt flag, which changes later clicks and what ExportTask
         * receives. The task is recorded under the note id, replacing any earlier entry.
         */
        private void decrpyt(ExportNoteDao dao, String password, ViewHolder holder) {
            DecryptNoteTask task = new DecryptNoteTask();
            task.setNoteId(dao.getNoteId());
            task.setKey(password);
            task.setOnGenericExceptionListener(e -> holder.itemView.setDecryptFailed());
            task.setOnCompleteListener(content -> {
                holder.itemView.setDecryptSuccess();
                dao.setContent(content);
                dao.setEncrypt(false);
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            holder.itemView.setDecrypting();
            mDecryptTaskMap.put(dao.getNoteId(), task);
        }
    }

    /**
     * Host contract: onPrevClicked for the Prev button, onCompressed with the archive on success,
     * onCancelled on an export error or cancel, and onFinished from the final done or unlink
     * button.
     */
    public interface Callbacks extends PageFragmentCallbacks {
        void onPrevClicked();
        void onCompressed(File file);
        void onCancelled();
        void onFinished();
    }
}
