/*
 * Permanently removes every note marked as recycled, one at a time, on a loader's background
 * thread. For each note id found, it drops the note's shortcut and search entries and its folder,
 * queues a NOTE_DELETE push to SyncService, and only then deletes the note row itself. The result
 * counts the note rows the provider reported deleted.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.DeleteNoteOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

public class ClearTrashLoader extends AsyncTaskLoader<Result<Integer>> {
    public ClearTrashLoader(Context context) {
        super(context);
    }

    @Override
    public Result<Integer> loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();

        Cursor cursor = null;
        int affected = 0;
        try {
            // Only the object_id column is read, and the selection matches rows whose recycle
            // column equals 1, so notes outside the trash are not touched.
            cursor = resolver.query(NoteProvider.CONTENT_URI_NOTES, new String[] {"object_id"},
                    "recycle = ? ",
                    new String[] {"1"},
                    null);
            // A null cursor leaves the count at zero, and the finally block closes the cursor even
            // if a delete throws partway through, with earlier notes already removed.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String noteId = cursor.getString(cursor.getColumnIndex("object_id"));
                    resolver.delete(Uri.parse(NoteProvider.CONTENT_URI_SHORTCUTS + "/" + noteId), null, null);
                    resolver.delete(Uri.parse(SearchProvider.CONTENT_URI_SEARCHES + "/" + noteId), null, null);
                    NoteUtils.deleteNoteFolder(noteId);
                    syncNoteDelete(noteId);
                    affected += resolver.delete(Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId), null, null);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        return new Result<>(affected);
    }

    private void syncNoteDelete(final String noteId) {
        // The push carries the id set built from the note id rather than the bare id, with the
        // delete data serialized to JSON by Gson.
        String noteIdSet = Utils.getNoteIdSet(getContext(), noteId);
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTE_DELETE);
        bundle.putSerializable("source", noteIdSet);
        final DeleteNoteOperation.Data data =
                new DeleteNoteOperation.Data.Builder().setRecycle(false).create();
        bundle.putString("data", new Gson().toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);
    }
}
