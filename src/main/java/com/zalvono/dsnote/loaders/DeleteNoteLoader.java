/*
 * Deletes notes by id, together with their shortcuts, search rows and local folder, and pushes a
 * NOTE_DELETE for each note to SyncService. Ids are added with setNoteId, or replaced with
 * setNoteIds, before the load starts. The result counts deleted note rows only.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.util.ArrayList;
import java.util.List;

public class DeleteNoteLoader extends AsyncTaskLoader<Result<Integer>> {

    /**
     * Starts as an empty list, so setNoteId can append without a null check; setNoteIds may
     * replace it with null, which the load rejects.
     */
    private List<String> mNoteIds = new ArrayList<>();

    public DeleteNoteLoader(@NonNull Context context) {
        super(context);
    }

    public DeleteNoteLoader setNoteId(String noteId) {
        mNoteIds.add(noteId);
        return this;
    }

    public DeleteNoteLoader setNoteIds(List<String> noteIds) {
        mNoteIds = noteIds;
        return this;
    }

    @Nullable
    @Override
    public Result<Integer> loadInBackground() {

        // A null list and an empty list both end with an error Result before anything is deleted.
        if (mNoteIds == null || mNoteIds.isEmpty()) {
            return new Result<>(new Exception("empty noteIds"));
        }

        ContentResolver cr = getContext().getContentResolver();
        int count = 0;
        for (String noteId : mNoteIds) {
            //delete shortcut
            cr.delete(Uri.parse(NoteProvider.CONTENT_URI_SHORTCUTS
                    + "/" + noteId), null, null);
            //delete search
            cr.delete(Uri.parse(SearchProvider.CONTENT_URI_SEARCHES
                            + "/" + noteId),
                    null,
                    null);
            //delete local note folder
            NoteUtils.deleteNoteFolder(noteId);
            //sync
            syncNoteDelete(noteId);

            // The note row is deleted last in each pass, after its sync push is queued. count adds
            // only these rows, so deleting two existing notes returns 2 however many shortcut or
            // search rows were removed too.
            count += cr.delete(Uri.parse(NoteProvider.CONTENT_URI_NOTES
                    + "/" + noteId), null, null);
        }

        return new Result<>(count);
    }

    /**
     * The source sent is the value Utils.getNoteIdSet returns for the local id, looked up while
     * the note row still exists. The payload sets recycle to false.
     */
    private void syncNoteDelete(@NonNull String source) {
        String noteId = Utils.getNoteIdSet(getContext(), source);

        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTE_DELETE);
        bundle.putSerializable("source", noteId);
        DeleteNoteOperation.Data data = new DeleteNoteOperation.Data.Builder()
                .setRecycle(false)
                .create();
        bundle.putString("data", new Gson().toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);
    }
}
