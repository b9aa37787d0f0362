/*
 * Lists the saved versions of one note in a dialog and lets the user open a version, restore it,
 * or copy it into a new note. The note id travels through the fragment arguments set in
 * newInstance and is read in onCreate. onCreateView builds the header and list views, and
 * onActivityCreated passes them to setHeaderView and setContentView before starting the version
 * fetch. Fetch, restore and copy each keep their own task field: an unfinished earlier task is
 * aborted before a new one starts, and progress is shown until a listener hides it. A finished
 * restore or copy closes the dialog, and any failure goes through handleError.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.devspark.progressfragment.ProgressDialogFragment;
import com.foound.widget.AmazingListView;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.CertificateManageActivity;
import com.zalvono.dsnote.adapters.HistoryListAdapter;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.exceptions.HttpConnectException;
import com.zalvono.dsnote.tasks.CopyToNewNoteTask;
import com.zalvono.dsnote.tasks.FetchNoteVersionTask;
import com.zalvono.dsnote.tasks.RestoreNoteTask;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;

import javax.net.ssl.SSLException;

public class HistoryListDialogFragment extends ProgressDialogFragment {
    public final static String TAG = "HistoryListDialogFragment";

    /**
     * Assigned in onAttach and used as the Context for the adapter, the three tasks and the error
     * dialog.
     */
    private Activity mActivity;
    private View mHeaderView;
    private View mView;

    private HistoryListAdapter mAdapter;
    private String mNoteId;

    /**
     * Each task field holds the most recently started task of that kind, so a repeated request can
     * abort the unfinished one first.
     */
    private FetchNoteVersionTask mFetchNoteVersionTask;
    private RestoreNoteTask mRestoreNoteTask;
    private CopyToNewNoteTask mCopyToNewNoteTask;

    /**
     * The id is stored under "noteId", the key onCreate reads back, so the fragment can be
     * recreated from its arguments alone.
     */
    public static HistoryListDialogFragment newInstance(String id) {
        HistoryListDialogFragment fragment = new HistoryListDialogFragment();

        Bundle args = new Bundle();
        args.putString("noteId", id);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
        // getArguments() is only guaranteed non-null when the fragment was built through
        // newInstance.
        mNoteId = getArguments().getString("noteId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHeaderView = inflater.inflate(R.layout.fragment_dialog_histories_hd, container, false);
        // Navigation icon acts like the back key
        ((Toolbar) mHeaderView.findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> {
            // Sending both ACTION_DOWN and ACTION_UP gives the view hierarchy a complete key press
            // rather than half of one.
            View root = v.getRootView();
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        mView = inflater.inflate(R.layout.fragment_dialog_histories, container, false);
        AmazingListView listView = mView.findViewById(R.id.lv_history);
        listView.setPinnedHeaderView(inflater.inflate(R.layout.item_history_hd, listView, false));
        listView.setLoadingView(inflater.inflate(R.layout.widget_paging_loading, container, false));
        // A tapped row opens that version in a NoteDialogFragment. A restore or copy finished
        // there also dismisses this list, just as the local restore and copy paths do.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            HistoryListAdapter.History item = mAdapter.getItem(position);
            String version = item.getVersion();
            long mtime = item.getMtime();

            NoteDialogFragment fragment = NoteDialogFragment.newInstance(mNoteId, version, mtime);
            fragment.setCallbacks(new NoteDialogFragment.Callbacks() {
                @Override
                public void onRestoreCompleted(String version) {
                    dismiss();
                }

                @Override
                public void onCopyToNewCompleted() {
                    dismiss();
                }
            });
            fragment.show(requireFragmentManager(), NoteDialogFragment.TAG);
        });

        // onAttach runs before onCreateView, so mActivity is already set here.
        mAdapter = new HistoryListAdapter(mActivity);
        mAdapter.setCallbacks(new HistoryListAdapter.Callbacks() {
            @Override
            public void onRecoverSelected(String version) {
                recover(version);
            }

            @Override
            public void onCopyToNewNoteSelected(String version, long mtime) {
                copyToNewNote(version, mtime);
            }
        });
        listView.setAdapter(mAdapter);

        // The returned view is only the progress layout; the header and list built above stay
        // detached until onActivityCreated installs them.
        return inflater.inflate(R.layout.fragment_dialog_progress, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance keeps the task fields and adapter across configuration changes,
        // which is why onDestroyView clears the dismiss listener.
        setRetainInstance(true);
        setHeaderView(mHeaderView);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);

        fetchNoteVersions();
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss listener before the view is torn down keeps
        // a configuration change from being treated as the user closing the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void fetchNoteVersions() {
        // Aborting before replacing the reference means at most one fetch is tracked, and only the
        // newest task's listeners are set up to update the list.
        if (mFetchNoteVersionTask != null && !mFetchNoteVersionTask.isComplete()) {
            mFetchNoteVersionTask.abort();
        }
        mFetchNoteVersionTask = new FetchNoteVersionTask(mActivity);
        mFetchNoteVersionTask.setNoteId(mNoteId);
        mFetchNoteVersionTask.setOnGenericExceptionListener(ex -> {
            // The task can finish after the fragment is detached, and hideProgress, handleError or
            // the adapter must not run then.
            if (!isAdded()) return;
            hideProgress(true);
            handleError(ex);
        });
        mFetchNoteVersionTask.setOnCompleteListener(historyList -> {
            if (!isAdded()) return;
            hideProgress(false);
            // The adapter's items are replaced with the whole fetched list rather than appended
            // to.
            mAdapter.setItems(historyList);
            mAdapter.notifyDataSetChanged();
        });
        mFetchNoteVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        showProgress();
    }

    private void recover(String version) {
        // Restore follows the same abort-then-replace pattern as the fetch, but success closes the
        // whole dialog instead of refreshing the list.
        if (mRestoreNoteTask != null && !mRestoreNoteTask.isComplete()) {
            mRestoreNoteTask.abort();
        }
        mRestoreNoteTask = new RestoreNoteTask(mActivity);
        mRestoreNoteTask.setNoteId(mNoteId);
        mRestoreNoteTask.setVersion(version);
        mRestoreNoteTask.setOnGenericExceptionListener(ex -> {
            if (!isAdded()) return;
            hideProgress(true);
            handleError(ex);
        });
        mRestoreNoteTask.setOnCompleteListener(s -> {
            if (!isAdded()) return;
            hideProgress(false);
            dismiss();
        });
        mRestoreNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        showProgress();
    }

    private void copyToNewNote(String version, long mtime) {
        if (mCopyToNewNoteTask != null && !mCopyToNewNoteTask.isComplete()) {
            mCopyToNewNoteTask.abort();
        }
        // Besides the version, the copy task also receives the version's mtime, taken from the
        // selected history row.
        mCopyToNewNoteTask = new CopyToNewNoteTask(mActivity);
        mCopyToNewNoteTask.setNoteId(mNoteId);
        mCopyToNewNoteTask.setVersion(version);
        mCopyToNewNoteTask.setMtime(mtime);
        mCopyToNewNoteTask.setOnGenericExceptionListener(ex -> {
            if (!isAdded()) return;
            hideProgress(true);
            handleError(ex);
        });
        mCopyToNewNoteTask.setOnCompleteListener(v -> {
            if (!isAdded()) return;
            hideProgress(false);
            dismiss();
        });
        mCopyToNewNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        showProgress();
    }

    private void handleError(Exception ex) {
        // TLS failures go to the certificate utility together with the configured server address,
        // and it can open CertificateManageActivity so the user can manage certificates.
        if (ex instanceof SSLException) {
            CertificateUtil.INSTANCE.handleCertificateError(
                        NetUtils.getAddress(requireContext()),
                        ex,
                        requireActivity(),
                        null,
                        null,
                        CertificateManageActivity.class
                );
        } else {
            // An ErrorCodeException supplies the string resource of its own code; every other
            // exception is mapped to a message resource by HttpConnectException.getResId.
            int cause = ex instanceof ErrorCodeException ?
                    ((ErrorCodeException) ex).getCode().getResId() :
                    HttpConnectException.getResId(ex);
            new ErrMsg(mActivity)
                    .setTitle(R.string.note)
                    .setMessage(cause)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
        }
    }

    public interface Callbacks {
    }
}
