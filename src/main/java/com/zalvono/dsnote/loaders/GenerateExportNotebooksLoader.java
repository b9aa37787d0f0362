package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the linked user's notebooks sorted by title, case-insensitively. When mSelectUnSync is
 * set, each notebook is flagged if a pending sync entry touches it or one of its notes.
 */
public class GenerateExportNotebooksLoader extends AsyncTaskLoader<List<Pair<NotebookDao, Boolean>>> {
    private List<Pair<NotebookDao, Boolean>> mAll;

    private final boolean mSelectUnSync;

    public GenerateExportNotebooksLoader(Context context, boolean selectUnSync) {
        super(context);
        mSelectUnSync = selectUnSync;
    }

    /**
     * Loads the linked user's notebooks, each paired with whether it has unsynced changes.
     */
    @Override
    public List<Pair<NotebookDao, Boolean>> loadInBackground() {
        ContentResolver contentResolver = getContext().getContentResolver();
        List<NotebookDao> notebookDaos = new ArrayList<>();

        Cursor cursor = null;
        try {
            // get notebooks
            long uid = NetUtils.getLinkedUID(getContext());
            // Only notebooks whose owner equals the linked uid are returned. The preset column
            // value 1 marks the default notebook.
            cursor = contentResolver.query(NoteProvider.CONTENT_URI_NOTEBOOKS, new String[]{"_id", "object_id", "title", "preset"}, "owner = ?", new String[]{Long.toString(uid)}, "title collate nocase asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    int preset = cursor.getInt(cursor.getColumnIndex("preset"));
                    NotebookDao notebookDao = new NotebookDao.Builder()
                            .setNotebookId(objectId)
                            .setTitle(title)
                            .setDefault(preset == 1)
                            .build();
                    notebookDaos.add(notebookDao);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        List<String> unSyncOIDs = new ArrayList<>();
        // When unsynced selection is off, the list stays empty and every flag is false.
        if (mSelectUnSync) {
            // get unsync oids
            try {
                cursor = contentResolver.query(SyncProvider.CONTENT_URI_SYNCS, new String[]{"action", "source"}, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String action = cursor.getString(cursor.getColumnIndex("action"));
                        String source = cursor.getString(cursor.getColumnIndex("source"));
                        // Notebook actions carry the notebook id as their source. Actions not
                        // listed here have no effect on the flags.
                        switch (RequestEnum.fromName(action)) {
                            case NOTEBOOK_CREATE:
                            case NOTEBOOK_RENAME:
                            case NOTEBOOK_ADD_TO_STACK:
                            case NOTEBOOK_REMOVE_FROM_STACK: {
                                unSyncOIDs.add(source);
                                break;
                            }

                            // Note and attachment actions carry a note-level id, so the owning
                            // notebook is looked up through the note's parent.
                            case NOTE_CREATE:
                            case NOTE_EDIT:
                            case NOTE_COPY:
                            case NOTE_MOVE:
                            case NOTE_SAVE:
                            case NOTE_EDIT_TAG:
                            case NOTE_MOVE_TO_TRASH:
                            case NOTE_RESTORE:
                            case ATTACHMENT_CREATE:
                            case ATTACHMENT_MODIFY:
                            case ATTACHMENT_DELETE: {
                                String parentOID = NoteUtils.getNoteParentId(getContext(), source);
                                // A note whose parent cannot be found flags no notebook.
                                if (!TextUtils.isEmpty(parentOID)) {
                                    unSyncOIDs.add(parentOID);
                                }
                                break;
                            }
                        }
                    }
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }

        // A fresh list is built on each load, so clearing an older result never touches this one.
        List<Pair<NotebookDao, Boolean>> all = new ArrayList<>();
        for (NotebookDao notebookDao : notebookDaos) {
            String oid = notebookDao.getNotebookId();
            // The flag is a linear search of the list. Duplicate ids in the list do not matter.
            boolean isUnSync = unSyncOIDs.contains(oid);
            Pair<NotebookDao, Boolean> pair = new Pair<>(notebookDao, isUnSync);
            all.add(pair);
        }
        return all;
    }

    @Override
    public void deliverResult(List<Pair<NotebookDao, Boolean>> data) {
        if (isReset()) {
            // an async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                releaseResources(data);
            }
            return;
        }

        // The previous result is kept aside so it can be cleared only after the new one has been
        // handed on.
        List<Pair<NotebookDao, Boolean>> oldData = mAll;
        mAll = data;

        if (isStarted()) {
            //If the Loader is in a started state, have the superclass deliver the
            //results to the client.
            super.deliverResult(mAll);
        }

        // invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != mAll) {
            releaseResources(oldData);
        }
    }

    /**
     * Handles a request to start the Loader.
     * <p>
     * <p>Subclasses must call {@link #deliverResult(Object)} to send the loaded
     * result.
     */
    @Override
    protected void onStartLoading() {
        if (mAll != null) {
            deliverResult(mAll);
        }

        // Reloads when content changed while stopped, or on the first start. Otherwise the cached
        // list delivered above is enough.
        if (takeContentChanged() || mAll == null) {
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     *
     * @param data the canceled result
     */
    @Override
    public void onCanceled(List<Pair<NotebookDao, Boolean>> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with the data if needed.
        releaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the data if needed.
        if (mAll != null) {
            releaseResources(mAll);
            mAll = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(List<Pair<NotebookDao, Boolean>> data) {
        // Clears the list in place, so any client still holding it sees it empty.
        if (data != null) {
            data.clear();
        }
    }
}
