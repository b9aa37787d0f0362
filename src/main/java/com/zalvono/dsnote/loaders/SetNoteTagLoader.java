/*
 * Saves a note's tag list as a JSON array in the local notes row, then starts the sync service
 * with a note-edit push request that carries the same tags. Nothing happens when the note id is
 * null or empty, and the loader's result is always null.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetNoteOperation;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;

import java.util.ArrayList;

/**
 * Updates the note tags in the local database, then pushes the change to the server.
 */
public class SetNoteTagLoader extends AsyncTaskLoader<Void> {

    private final String mNoteId;
    private final ArrayList<String> mTags;

    public SetNoteTagLoader(Context context, String noteId, ArrayList<String> tags) {
        super(context);
        mNoteId = noteId;
        mTags = tags;
    }

    @Override
    public Void loadInBackground() {
        if (!TextUtils.isEmpty(mNoteId)) {
            ContentValues cv = new ContentValues();
            Gson gson = new Gson();
            cv.put("tags", gson.toJson(mTags));
            // The row is addressed by appending the note id to the notes content URI, so id abc
            // gives the notes URI followed by /abc.
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
            getContext().getContentResolver().update(uri, cv, null, null);

            // push data
            Intent saveIntent = new Intent(getContext(), SyncService.class);
            Bundle args = new Bundle();
            // The extras name the action, the request type and the source note id; the operation
            // data follows under "data" as JSON.
            args.putSerializable("action", SyncService.Action.PUSH);
            args.putSerializable("push", RequestEnum.NOTE_EDIT);
            args.putSerializable("source", mNoteId);

            SetNoteOperation.Data.Builder setNoteDataBuilder = new SetNoteOperation.Data.Builder();

            // Note already encrypted
            String password = NetUtils.getNotePassword(getContext(), mNoteId);
            // With a stored password, the push data is marked encrypted and carries that password;
            // without one, neither field is set.
            if (!TextUtils.isEmpty(password)) {
                setNoteDataBuilder.setEncrypt(true);
                setNoteDataBuilder.setPassword(password);
            }

            setNoteDataBuilder.setTags(mTags);

            SetNoteOperation.Data setNoteData = setNoteDataBuilder.create();
            args.putString("data", gson.toJson(setNoteData));
            saveIntent.putExtras(args);

            // loadInBackground returns right after handing the intent to ServiceHelper.
            ServiceHelper.startService(getContext(), saveIntent);
        }
        return null;
    }
}
