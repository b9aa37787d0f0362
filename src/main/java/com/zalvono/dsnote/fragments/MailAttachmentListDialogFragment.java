/*
 * Dialog that lists a note's attachments, downloads them through DownloadManager and tracks each
 * file's status. Loader 402 builds the attachment list for mNoteId, and onLoadFinished fills the
 * adapter and queues every file not marked REMOVED. A local broadcast receiver, registered from
 * onResume to onPause, turns download broadcasts into adapter notify calls. Those calls update the
 * model item and, if the row is on screen, its view. Once no item is downloading or waiting,
 * checkDownloadCompleted hands the completed file paths to the callback once and dismisses the
 * dialog. A per-row popup menu lets the user queue a file again or abort it.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.loaders.GenerateAttachmentLoader;
import com.zalvono.dsnote.models.DownloadAttachmentInfo;
import com.zalvono.dsnote.utils.DownloadManager;
import com.zalvono.dsnote.views.DownloadItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MailAttachmentListDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<List<DownloadAttachmentInfo>> {
    public static final String TAG = "MailAttachmentListDialogFragment";

    private Activity mActivity;
    /**
     * Set through setCallbacks, not in onAttach; it is cleared after its first use, so
     * downloadCompleted is delivered at most once.
     */
    private Callbacks mCallbacks;
    private AttachmentListAdapter mAdapter;
    private DownloadManager mDownloadManager;
    private String mNoteId;
    private ListView mListView;

    public interface Callbacks {
        void downloadCompleted(List<String> filePaths);
    }

    /**
     * The note id travels in the arguments bundle, so onCreate reads it back when the fragment is
     * recreated.
     */
    public static MailAttachmentListDialogFragment newInstance(String noteId) {
        MailAttachmentListDialogFragment dialogFragment =
                new MailAttachmentListDialogFragment();

        Bundle args = new Bundle();
        args.putString("noteId", noteId);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        mNoteId = getArguments().getString("noteId");
        // mActivity is already set because onAttach runs before onCreate.
        mDownloadManager = DownloadManager.getInstance(mActivity, mNoteId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_attachments, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        mListView = view.findViewById(R.id.lv_attachments);

        // The navigation icon sends a back key down and up to the root view, so it closes the
        // dialog the same way the back key does.
        toolbar.setNavigationOnClickListener(v -> {
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        mAdapter = new AttachmentListAdapter(mActivity);
        mListView.setAdapter(mAdapter);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // DialogFragment listens for its dialog's dismissal; removing that listener on a retained
        // instance keeps the view teardown during a configuration change from dismissing the
        // fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loader is not destroyed in onPause, so on later resumes initLoader reconnects to the
        // existing loader instead of creating a new one.
        LoaderManager.getInstance(this).initLoader(402, null, this);

        // Only these three actions reach the receiver, and only while the fragment is resumed;
        // broadcasts sent while it is paused are not seen here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvono.dsnote.DOWNLOAD_PROGRESS");
        intentFilter.addAction("com.zalvono.dsnote.DOWNLOAD_COMPLETED");
        intentFilter.addAction("com.zalvono.dsnote.DOWNLOAD_EXCEPTION");

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mAttachReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mAttachReceiver);


        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Must be called by the host to receive the completed file paths; without it the dialog still
     * dismisses but reports nothing.
     */
    public void setCallbacks(Callbacks cb) {
        mCallbacks = cb;
    }

    @NonNull
    @Override
    public Loader<List<DownloadAttachmentInfo>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 402:
                return new GenerateAttachmentLoader(mActivity, mNoteId);
        }

        throw new IllegalArgumentException("An invalid Loader id was passed in.");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<DownloadAttachmentInfo>> loader,
                               List<DownloadAttachmentInfo> data) {
        // Replaces all rows with the new result rather than merging it with the old one.
        mAdapter.clear();
        mAdapter.addAll(data);

        // The token stays null unless the loader reports the note as encrypted, and only then is
        // it read from the loader.
        String token = null;
        boolean isEncrypt = ((GenerateAttachmentLoader) loader).isEncrypt();
        if (isEncrypt) {
            token = ((GenerateAttachmentLoader) loader).getToken();
        }

        // Every load result queues all non-removed files again with the same token.
        for (DownloadAttachmentInfo info : data) {
            if (info.getStatus() == DownloadAttachmentInfo.Status.REMOVED) {
                continue;
            }
            mDownloadManager.queryFile(mNoteId, info.getFileId(), info.getFilename(), token);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<DownloadAttachmentInfo>> loader) {
        mAdapter.clear();
    }

    /**
     * Caches the row view; the inflated row root is itself the DownloadItemView, so the holder
     * stores that root cast.
     */
    private static class ViewHolder {
        DownloadItemView downloadItemView;
    }

    private class AttachmentListAdapter extends ArrayAdapter<DownloadAttachmentInfo> {

        public AttachmentListAdapter(Context context) {
            // The layout id is passed to ArrayAdapter, but getView inflates the rows itself.
            super(context, R.layout.item_download);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(requireContext());

            // Only new rows are inflated and tagged; recycled rows reuse the holder stored in
            // their tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.item_download, parent, false);

                viewHolder.downloadItemView = (DownloadItemView) convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final DownloadAttachmentInfo item = getItem(position);

            viewHolder.downloadItemView.setStatus(item.getStatus());
            // Only DOWNLOADING pushes a progress value; the other statuses rely on setStatus
            // alone.
            switch (item.getStatus()) {
                case DOWNLOADING:
                    viewHolder.downloadItemView.setProgress(item.getProgress());
                    break;
                case WAITING:
                    break;
            }
            viewHolder.downloadItemView.setSize(item.getSize());
            viewHolder.downloadItemView.setTitle(item.getFilename());
            // Set on every bind so the listener captures this row's current item and position, not
            // the ones from an earlier binding of a recycled view.
            viewHolder.downloadItemView.setOnOptionClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(requireContext(), v);

                Menu menu = popupMenu.getMenu();
                MenuInflater menuInflater = new MenuInflater(requireContext());
                menuInflater.inflate(R.menu.option_download, menu);

                MenuItem addItem = menu.findItem(R.id.add);
                MenuItem removeItem = menu.findItem(R.id.remove);

                // Add is hidden while a file is in progress or done, and Remove is hidden once it
                // is removed; ERROR or any other status shows both items.
                switch (item.getStatus()) {
                    case DOWNLOADING:
                    case WAITING:
                    case COMPLETED:
                        if (addItem != null) {
                            addItem.setVisible(false);
                        }
                        break;
                    case REMOVED:
                        if (removeItem != null) {
                            removeItem.setVisible(false);
                        }
                        break;
                }

                popupMenu.setOnMenuItemClickListener(item1 -> {
                    if (item1.getItemId() == R.id.add) {
                        mDownloadManager.queryFile(mNoteId, item.getFileId(), item.getFilename(), item.getToken());
                        // Marks the row WAITING right away, before any progress broadcast arrives
                        // for the queued file.
                        notifyWaiting(position);
                    } else if (item1.getItemId() == R.id.remove) {
                        mDownloadManager.abort(mNoteId, item.getFileId(), item.getToken());
                        // Removing may finish the whole set: notifyRemoved runs the completion
                        // check, which can dismiss the dialog.
                        notifyRemoved(position);
                    }

                    popupMenu.dismiss();
                    return true;
                });

                popupMenu.show();
            });

            return convertView;
        }

        /**
         * Updates only the first item with this fileId that is not REMOVED, so late progress for
         * an aborted file does not bring it back.
         */
        public void notifyProgress(String fileId, int percent) {
            for (int i = 0; i < getCount(); i++) {
                DownloadAttachmentInfo item = getItem(i);

                if (item.getFileId().equals(fileId) &&
                        item.getStatus() != DownloadAttachmentInfo.Status.REMOVED) {
                    item.setStatus(DownloadAttachmentInfo.Status.DOWNLOADING);
                    item.setProgress(percent);

                    // Get DownloadItemView of corresponding position.
                    DownloadItemView downloadItemView = getChildView(i);
                    if (downloadItemView != null) {
                        downloadItemView.setStatus(DownloadAttachmentInfo.Status.DOWNLOADING);
                        downloadItemView.setProgress(percent);
                    }
                    break;
                }
            }
        }

        /**
         * Changes only the status; it does not run the completion check, because a waiting item
         * would stop it anyway.
         */
        public void notifyWaiting(int position) {
            DownloadAttachmentInfo item = getItem(position);

            item.setStatus(DownloadAttachmentInfo.Status.WAITING);

            // Get DownloadItemView of corresponding position.
            DownloadItemView downloadItemView = getChildView(position);
            if (downloadItemView != null) {
                downloadItemView.setStatus(DownloadAttachmentInfo.Status.WAITING);
            }
        }

        public void notifyRemoved(int position) {
            DownloadAttachmentInfo item = getItem(position);

            item.setStatus(DownloadAttachmentInfo.Status.REMOVED);

            // Get DownloadItemView of corresponding position.
            DownloadItemView downloadItemView = getChildView(position);
            if (downloadItemView != null) {
                downloadItemView.setStatus(DownloadAttachmentInfo.Status.REMOVED);
            }

            checkDownloadCompleted();
        }

        /**
         * Matches the fileId whatever the item's current status, stores the saved file's path,
         * then checks whether every download has finished.
         */
        public void notifyCompleted(String fileId, File file) {
            for (int i = 0; i < getCount(); i++) {
                DownloadAttachmentInfo item = getItem(i);

                if (item.getFileId().equals(fileId)) {
                    item.setStatus(DownloadAttachmentInfo.Status.COMPLETED);
                    item.setFilePath(file.getPath());

                    // Get DownloadItemView of corresponding position.
                    DownloadItemView downloadItemView = getChildView(i);
                    if (downloadItemView != null) {
                        downloadItemView.setStatus(DownloadAttachmentInfo.Status.COMPLETED);
                    }
                    break;
                }
            }

            checkDownloadCompleted();
        }

        /**
         * Marks the first matching item ERROR and keeps the exception, but runs no completion
         * check. An ERROR item does not block completion, yet it is left out of the path list when
         * a later removal or completion runs the check.
         */
        public void notifyError(String fileId, Exception e) {
            for (int i = 0; i < getCount(); i++) {
                DownloadAttachmentInfo item = getItem(i);

                if (item.getFileId().equals(fileId)) {
                    item.setStatus(DownloadAttachmentInfo.Status.ERROR);
                    item.setException(e);

                    // Get DownloadItemView of corresponding position.
                    DownloadItemView downloadItemView = getChildView(i);
                    if (downloadItemView != null) {
                        downloadItemView.setStatus(DownloadAttachmentInfo.Status.ERROR);
                    }
                    break;
                }
            }
        }

        /**
         * Turns an adapter position into a visible child index. Example: first visible position 10
         * with no headers and position 12 gives diff 2, so child 2 is returned. Position 9 gives
         * diff -1, so the method returns null and logs.
         */
        private DownloadItemView getChildView(int position) {
            DownloadItemView childView = null;

            int firstVisiblePosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
            int positionDiff = position - firstVisiblePosition;

            if (positionDiff >= 0 && positionDiff < mListView.getChildCount()) {
                childView = (DownloadItemView) mListView.getChildAt(positionDiff);
            } else {
                Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
            }

            return childView;
        }

        /**
         * Returns early while any item is DOWNLOADING or WAITING. Otherwise it collects the paths
         * of COMPLETED items and skips ERROR and REMOVED ones. Example: statuses COMPLETED,
         * REMOVED and ERROR give a one-path list, then the dialog is dismissed. An empty adapter
         * gives an empty list and still dismisses.
         */
        private synchronized void checkDownloadCompleted() {
            List<String> filePathList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                DownloadAttachmentInfo item = getItem(i);

                if (item.getStatus() == DownloadAttachmentInfo.Status.DOWNLOADING ||
                        item.getStatus() == DownloadAttachmentInfo.Status.WAITING) {
                    return;
                } else if (item.getStatus() == DownloadAttachmentInfo.Status.COMPLETED) {
                    filePathList.add(item.getFilePath());
                }
            }

            if (mCallbacks != null) {
                mCallbacks.downloadCompleted(filePathList);
                // Clearing the callback here means a later completion check can dismiss again but
                // cannot report again.
                mCallbacks = null;
            }

            dismiss();
        }
    }

    /**
     * Maps each action to a result code first, then dispatches on that code; an action not listed
     * keeps -1 and is ignored.
     */
    private final BroadcastReceiver mAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0: error, 1: completed, 2: progress, 3: pre-exec, -1: unknown action
            int resultCode = -1;

            switch (intent.getAction()) {
                case "com.zalvono.dsnote.DOWNLOAD_EXCEPTION":
                    resultCode = 0;
                    break;
                case "com.zalvono.dsnote.DOWNLOAD_COMPLETED":
                    resultCode = 1;
                    break;
                case "com.zalvono.dsnote.DOWNLOAD_PROGRESS":
                    resultCode = 2;
                    break;
                case "com.zalvono.dsnote.DOWNLOAD_PRE_EXEC":
                    resultCode = 3;
                    break;
            }

            switch (resultCode) {
                case 0:
                    String fileId = intent.getStringExtra("fileId");
                    // The exception and the file come in as Serializable extras and are cast back
                    // to their types.
                    Exception exception = (Exception) intent.getSerializableExtra("exception");

                    mAdapter.notifyError(fileId, exception);
                    break;
                case 1:
                    fileId = intent.getStringExtra("fileId");
                    File file = (File) intent.getSerializableExtra("file");

                    mAdapter.notifyCompleted(fileId, file);
                    break;
                case 2:
                    fileId = intent.getStringExtra("fileId");
                    // A progress broadcast without a percent extra is treated as 0.
                    int percent = intent.getIntExtra("percent", 0);

                    mAdapter.notifyProgress(fileId, percent);
                    break;
                case 3:
                    break;
            }
        }
    };
}
