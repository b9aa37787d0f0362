/*
 * Finds the local copies of a note's attached files and downloads those that are missing,
 * announcing each stage through local broadcasts. getInstance keeps one instance per note id. The
 * query methods read file rows from NoteProvider on a two-thread pool. They broadcast completion
 * at once for files already on disk and post newDownload to the main thread for the rest, while
 * getFile checks a computed path instead. newDownload ignores a request whose key is already in
 * mTasks, turns the task's events into broadcasts and runs it on a second two-thread pool.
 */
package com.zalvono.dsnote.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.tasks.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
    public final static String TAG = DownloadManager.class.getSimpleName();

    /**
     * Actions of the local broadcasts; each intent also carries the matching STATUS value under
     * SZ_STATUS.
     */
    public final static String INTENT_PRE_EXEC = "com.zalvono.dsnote.DOWNLOAD_PRE_EXEC";
    public final static String INTENT_PROGRESS = "com.zalvono.dsnote.DOWNLOAD_PROGRESS";
    public final static String INTENT_COMPLETED = "com.zalvono.dsnote.DOWNLOAD_COMPLETED";
    public final static String INTENT_EXCEPTION = "com.zalvono.dsnote.DOWNLOAD_EXCEPTION";

    public final static String STATUS_PRE_EXEC = "pre_exec";
    public final static String STATUS_DOWNLOADING = "downloading";
    public final static String STATUS_COMPLETED = "completed";
    public final static String STATUS_FAILED = "failed";

    /**
     * SZ_FILE carries a File and SZ_EXCEPTION a Throwable, both as Serializable extras. SZ_REF is
     * put only for a non-empty ref, so receivers must allow it to be missing.
     */
    public final static String SZ_STATUS = "status";
    public final static String SZ_PERCENT = "percent";
    public final static String SZ_FILE = "file";
    public final static String SZ_EXCEPTION = "exception";
    public final static String SZ_NOTE_ID = "noteId";
    public final static String SZ_FILE_ID = "fileId";
    public final static String SZ_REF = "ref";

    /**
     * Core and maximum size are both two, so at most two provider queries run at once and later
     * ones wait in the unbounded queue. Downloads use the separate pool below, so lookups never
     * wait behind them.
     */
    private final static Executor QUERY_EXECUTOR =
        new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final static Executor DOWNLOAD_EXECUTOR =
        new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    /**
     * Keyed by note id; no code here removes an entry, so each instance stays reachable once
     * created.
     */
    private static HashMap<String, DownloadManager> sIntances;

    private final Context mContext;
    /**
     * Tasks started and not yet finished, keyed by compare URL. Completion, failure, abort and
     * abortAll remove them, and an empty map is what triggers onAllDownloadsFinished.
     */
    private final HashMap<String, DownloadTask> mTasks = new HashMap<>();
    private Callbacks mCallbacks;

    private DownloadManager(Context context) {
        // The application context is kept because the instance sits in a static map and would
        // otherwise keep an activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so lazy map creation and the check-then-put cannot race. The context matters
     * only when a note id is first seen; later calls get the stored instance. A null or empty note
     * id throws NullPointerException.
     */
    public static synchronized DownloadManager getInstance(Context context, String noteId) {
        if (TextUtils.isEmpty(noteId)) {
            throw new NullPointerException("empty noteId");
        }
        if (sIntances == null) {
            sIntances = new HashMap<>();
        }

        if (!sIntances.containsKey(noteId)) {
            DownloadManager instance = new DownloadManager(context);
            sIntances.put(noteId, instance);
        }

        return sIntances.get(noteId);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * For example, three tracked tasks, one of them started by getFile, give a count of two.
     */
    public int getRefTaskCount() {
        int count = 0;
        for (DownloadTask task : mTasks.values()) {
            if (!TextUtils.isEmpty(task.getRef())) {
                count++;
            }
        }
        return count;
    }

    public void queryFileByRef(String noteId, ArrayList<String> refs) {
        queryFileByRef(noteId, refs, null);
    }

    /**
     * Null or empty refs return at once; the token goes to every download this lookup starts.
     */
    public void queryFileByRef(final String noteId, final ArrayList<String> refs,
            final String token) {
        if (refs == null || refs.size() == 0) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // batches keep the bound arguments (refs plus noteId) under SQLite's variable limit
                List<List<String>> partitions = CollectionUtils.partition(refs, 998);

                for (List<String> partition : partitions) {
                    StringBuilder sb = new StringBuilder();
                    List<String> args = new ArrayList<>();

                    // The note id goes first because its placeholder, parent_id, comes before the
                    // ref placeholders in the selection.
                    args.add(noteId);
                    for (String ref : partition) {
                        if (sb.length() > 0) {
                            sb.append(" or ");
                        }
                        sb.append("ref = ? ");
                        args.add(ref);
                    }
                    String selection = sb.toString();
                    String[] selectionArgs = args.toArray(new String[args.size()]);
                    // The ref terms sit in parentheses because SQL binds and tighter than or;
                    // without them every ref after the first would match rows of any note.
                    Cursor cursor = mContext.getContentResolver().query(
                        NoteProvider.CONTENT_URI_FILES,
                        new String[]{
                            "file_id",
                            "path",
                            "ref"
                        },
                        "parent_id = ? and (" + selection + ")",
                        selectionArgs, null);
                    if (cursor != null) {

                        while (cursor.moveToNext()) {
                            String fileId = cursor.getString(
                                cursor.getColumnIndex("file_id"));
                            String ref = cursor.getString(
                                cursor.getColumnIndex("ref"));
                            String path = cursor.getString(
                                cursor.getColumnIndex("path"));
                            // new File throws on null, so a null path becomes empty; an empty path
                            // does not exist, so that row goes to the download branch.
                            path = path == null ? "" : path;
                            File file = new File(path);
                            // A file already on disk is reported as completed at once, and no task
                            // is created.
                            if (file.exists()) {
                                Intent intent = new Intent(INTENT_COMPLETED);
                                intent.putExtra(SZ_STATUS, STATUS_COMPLETED);
                                intent.putExtra(SZ_NOTE_ID, noteId);
                                intent.putExtra(SZ_FILE_ID, fileId);
                                intent.putExtra(SZ_FILE, file);
                                if (!TextUtils.isEmpty(ref)) {
                                    intent.putExtra(SZ_REF, ref);
                                }
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            } else {
                                if (!TextUtils.isEmpty(fileId)) {
                                    // Posted to the main thread, so mTasks is only read and
                                    // written there.
                                    new Handler(Looper.getMainLooper()).post(
                                        () -> newDownload(noteId, fileId, ref, token));
                                }
                            }
                        }
                        cursor.close();
                    }
                }
                return null;
            }
        }.executeOnExecutor(QUERY_EXECUTOR);
    }

    /**
     * All three ids must be non-empty or nothing happens, yet the ref argument serves only that
     * check: the broadcast and the download use the ref read from each row.
     */
    public void queryFile(final String noteId, final String fileId, final String ref,
            final String token) {
        if (TextUtils.isEmpty(noteId) || TextUtils.isEmpty(fileId) || TextUtils.isEmpty(ref)) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Cursor cursor = mContext.getContentResolver().query(
                    NoteProvider.CONTENT_URI_FILES,
                    new String[]{
                        "path",
                        "ref"
                    },
                    "parent_id = ? and file_id = ?",
                    new String[]{noteId, fileId}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(
                            cursor.getColumnIndex("path"));
                        path = path == null ? "" : path;
                        String ref = cursor.getString(
                            cursor.getColumnIndex("ref"));
                        File file = new File(path);
                        if (file.exists()) {
                            Intent intent = new Intent(INTENT_COMPLETED);
                            intent.putExtra(SZ_STATUS, STATUS_COMPLETED);
                            intent.putExtra(SZ_NOTE_ID, noteId);
                            intent.putExtra(SZ_FILE_ID, fileId);
                            intent.putExtra(SZ_FILE, file);
                            if (!TextUtils.isEmpty(ref)) {
                                intent.putExtra(SZ_REF, ref);
                            }
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        } else {
                            if (!TextUtils.isEmpty(fileId)) {
                                new Handler(Looper.getMainLooper()).post(
                                    () -> newDownload(noteId, fileId, ref, token));
                            }
                        }
                    }
                    cursor.close();
                }
                return null;
            }
        }.executeOnExecutor(QUERY_EXECUTOR);
    }

    public File getFile(String noteId, String fileId, String ref) {
        return getFile(noteId, fileId, ref, null);
    }

    /**
     * Returns the file at the path NoteUtils.getFilePath builds from the ids if it exists, without
     * reading the provider. Otherwise it starts a download and returns null, so callers learn the
     * outcome from the completed or exception broadcast. Any empty id returns null with no
     * download.
     */
    public File getFile(String noteId, String fileId, String ref, String token) {
        if (TextUtils.isEmpty(noteId) || TextUtils.isEmpty(fileId) || TextUtils.isEmpty(ref)) {
            return null;
        }

        String path = NoteUtils.getFilePath(noteId, fileId, ref);
        File file = new File(path);
        if (file.exists()) {
            return file;
        } else {
            // The ref is passed as null here, so this task is not counted by getRefTaskCount and
            // its failure broadcast carries no ref. A call off the main thread, such as from the
            // widget's binder thread, is posted there so mTasks is only used on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                newDownload(noteId, fileId, null, token);
            } else {
                new Handler(Looper.getMainLooper()).post(
                    () -> newDownload(noteId, fileId, null, token));
            }
            return null;
        }
    }

    /**
     * The task is built first only to compute its key. If that key is already tracked, the request
     * returns with no broadcast, so repeated lookups of a file in progress start a single
     * download.
     */
    public void newDownload(final String noteId, final String fileId, final String ref,
            final String token) {
        final DownloadTask task = new DownloadTask(mContext);
        task.setNoteId(noteId);
        task.setFileId(fileId);
        task.setToken(token);
        task.setRef(ref);
        final String compareURL = task.toCompareURL();

        if (mTasks.containsKey(compareURL)) {
            return;
        }

        // The key is removed before broadcasting, so a later request for the same file can start a
        // new task.
        task.setOnGenericExceptionListener(e -> {
            Log.e(TAG, "download failed", e);

            mTasks.remove(compareURL);

            Intent intent = new Intent(INTENT_EXCEPTION);
            intent.putExtra(SZ_STATUS, STATUS_FAILED);
            intent.putExtra(SZ_NOTE_ID, noteId);
            intent.putExtra(SZ_FILE_ID, fileId);
            intent.putExtra(SZ_EXCEPTION, e);
            if (!TextUtils.isEmpty(ref)) {
                intent.putExtra(SZ_REF, ref);
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        });

        // pair.second is the ref the task reports, and the broadcast uses it instead of the
        // requested ref.
        task.setOnCompleteListener(pair -> {
            mTasks.remove(compareURL);

            File file = pair.first;
            String downloadRef = pair.second;

            Intent intent = new Intent(INTENT_COMPLETED);
            intent.putExtra(SZ_STATUS, STATUS_COMPLETED);
            intent.putExtra(SZ_NOTE_ID, noteId);
            intent.putExtra(SZ_FILE_ID, fileId);
            intent.putExtra(SZ_FILE, file);
            if (!TextUtils.isEmpty(downloadRef)) {
                intent.putExtra(SZ_REF, downloadRef);
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        });

        // Does nothing while no callbacks are set. It reports the requested ref, and reports all
        // finished only if mTasks is empty at that moment.
        task.setOnFinishListener(() -> {
            if (mCallbacks != null) {
                mCallbacks.onDownloadFinished(noteId, fileId, ref);
                if (mTasks.isEmpty()) {
                    mCallbacks.onAllDownloadsFinished();
                }
            }
        });
        // Pre-exec and progress broadcasts use the ids the task passes in and never carry a ref.
        task.setOnPreExecuteListener((noteId1, fileId1) -> {
            Intent intent = new Intent(INTENT_PRE_EXEC);
            intent.putExtra(SZ_STATUS, STATUS_PRE_EXEC);
            intent.putExtra(SZ_NOTE_ID, noteId1);
            intent.putExtra(SZ_FILE_ID, fileId1);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        });
        task.setOnProgressChangedListener((noteId1, fileId1, percent) -> {
            Intent intent = new Intent(INTENT_PROGRESS);
            intent.putExtra(SZ_STATUS, STATUS_DOWNLOADING);
            intent.putExtra(SZ_NOTE_ID, noteId1);
            intent.putExtra(SZ_FILE_ID, fileId1);
            intent.putExtra(SZ_PERCENT, percent);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        });
        // The task is added to mTasks only after it starts. Its listeners run on the main thread,
        // as this method does, so none can remove it before this put.
        task.executeOnExecutor(DOWNLOAD_EXECUTOR);

        mTasks.put(compareURL, task);
    }

    /**
     * The key is rebuilt with no ref set and must match exactly. The first match is aborted and
     * removed through the iterator, which avoids ConcurrentModificationException; false means no
     * tracked task had that key.
     */
    public boolean abort(String noteId, String fileId, String token) {
        DownloadTask task = new DownloadTask(mContext);
        task.setNoteId(noteId);
        task.setFileId(fileId);
        task.setToken(token);

        String compareURL = task.toCompareURL();

        Iterator<Map.Entry<String, DownloadTask>> iterator = mTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DownloadTask> entry = iterator.next();
            if (entry.getKey().equals(compareURL)) {
                entry.getValue().abort();
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Complete tasks are not aborted but are still dropped. Clearing after the loop avoids the
     * ConcurrentModificationException that removing inside a for-each would cause.
     */
    public void abortAll() {
        for (Map.Entry<String, DownloadTask> entry : mTasks.entrySet()) {
            DownloadTask task = entry.getValue();
            if (task != null && !task.isComplete()) {
                task.abort();
            }
        }
        mTasks.clear();
    }

    /**
     * Matches note id and file id only, ignoring token and ref.
     */
    public boolean isWaiting(String noteId, String fileId) {
        for (Map.Entry<String, DownloadTask> entry : mTasks.entrySet()) {
            DownloadTask task = entry.getValue();
            if (task.getNoteId().equals(noteId) && task.getFileId().equals(fileId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * onDownloadFinished comes from each task's finish listener; onAllDownloadsFinished comes when
     * no task remains tracked.
     */
    public interface Callbacks {
        void onDownloadFinished(String noteId, String fileId, String ref);
        void onAllDownloadsFinished();
    }
}
