/*
 * Moves one or more notes into a destination notebook. The setters fill a map of note ids to
 * optional new titles and set the destination id, and they must run before the load starts. For
 * each note, loadInBackground rewrites parent_id, and the title when one was given, through the
 * content resolver. It then asks SyncService to push a NOTE_MOVE with the new parent in JSON form.
 * The result wraps the total number of rows updated.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetNoteOperation;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoveNoteLoader extends AsyncTaskLoader<Result<Integer>> {
    /**
     * Keyed by note id, so a repeated id keeps one entry with the last title put; setNoteIds puts
     * an empty title, which replaces any title set earlier for that id.
     */
    private final Map<String, String> mNoteIds = new HashMap<>();
    private String mDestNotebookId;

    public MoveNoteLoader setNoteId(String noteId) {
        return setNoteId(noteId, "");
    }

    public MoveNoteLoader setNoteId(String noteId, String title) {
        mNoteIds.put(noteId, title);
        return this;
    }

    public MoveNoteLoader setNoteIds(List<String> noteIds) {
        for (String id : noteIds) {
            mNoteIds.put(id, "");
        }
        return this;
    }

    public MoveNoteLoader setDestNotebookId(String notebookId) {
        mDestNotebookId = notebookId;
        return this;
    }

    public MoveNoteLoader(Context context) {
        super(context);
    }

    @Override
    public Result<Integer> loadInBackground() {
        // With no ids or no destination nothing is changed, and the caller gets null instead of a
        // Result.
        if (mNoteIds == null || mNoteIds.isEmpty()) {
            return null;
        }

        if (TextUtils.isEmpty(mDestNotebookId)) {
            return null;
        }

        // Sums the rows each update reports, so moving three existing notes gives 3, and an id
        // with no matching row adds 0.
        int count = 0;
        for (Map.Entry<String, String> entry : mNoteIds.entrySet()) {
            String noteId = entry.getKey();
            String title = entry.getValue();

            ContentValues values = new ContentValues();
            values.put("parent_id", mDestNotebookId);
            // An empty title, the default for setNoteId(noteId) and setNoteIds, leaves the stored
            // title unchanged.
            if (!TextUtils.isEmpty(title)) {
                values.put("title", title);
            }

            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            count += getContext().getContentResolver().update(uri, values, null, null);

            // One push intent is queued per note, even when the update matched no row.
            Intent intent = new Intent(getContext(), SyncService.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("action", SyncService.Action.PUSH);
            bundle.putSerializable("push", RequestEnum.NOTE_MOVE);
            bundle.putSerializable("source", noteId);
            Gson gson = new Gson();

            SetNoteOperation.Data.Builder setNoteDataBuilder = new SetNoteOperation.Data.Builder();
            // When the note has a password, the pushed data is marked encrypted and carries that
            // password.
            String password = NetUtils.getNotePassword(getContext(), noteId);
            if (!TextUtils.isEmpty(password)) {
                setNoteDataBuilder.setEncrypt(true);
                setNoteDataBuilder.setPassword(password);
            }

            setNoteDataBuilder.setParentId(mDestNotebookId);
            bundle.putString("data", gson.toJson(setNoteDataBuilder.create()));
            intent.putExtras(bundle);

            ServiceHelper.startService(getContext(), intent);
        }

        return new Result<>(count);
    }
}
