/*
 * Clears the recycle flag on each given note, one note at a time. For each id it also queues a
 * NOTE_RESTORE push to SyncService, and it returns the total number of rows changed.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class RestoreNoteLoader extends AsyncTaskLoader<Result<Integer>> {

    private static final int FALSE = 0;

    private List<String> mNoteIds;

    public RestoreNoteLoader(Context context) {
        super(context);
        mNoteIds = new ArrayList<>();
    }

    public RestoreNoteLoader setNoteId(String id) {
        mNoteIds.add(id);
        return this;
    }

    /**
     * Stores the given list itself rather than a copy, so later setNoteId calls append to the
     * caller's list.
     */
    public RestoreNoteLoader setNoteIds(List<String> noteIds) {
        mNoteIds = noteIds;
        return this;
    }

    @Override
    public Result<Integer> loadInBackground() {
        // A null or empty id list returns a Result holding an exception, so its isSuccess reports
        // false.
        if (mNoteIds == null || mNoteIds.isEmpty()) {
            return new Result<>(new Exception("empty noteIds"));
        }
        int count = 0;
        for (String noteId : mNoteIds) {
            ContentValues values = new ContentValues();
            values.put("recycle", FALSE);
            count += getContext().getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, values, "object_id = ?",
                    new String[]{noteId});

            // A restore push is queued for every id, even when its update matched no row.
            Intent intent = new Intent(getContext(), SyncService.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("action", SyncService.Action.PUSH);
            bundle.putSerializable("push", RequestEnum.NOTE_RESTORE);
            bundle.putSerializable("source", noteId);
            intent.putExtras(bundle);
            ServiceHelper.startService(getContext(), intent);
        }
        return new Result<>(count);
    }
}
