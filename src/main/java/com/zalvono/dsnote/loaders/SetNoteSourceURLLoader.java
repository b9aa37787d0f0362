/*
 * Sets a note's source URL in the notes table and pushes a NOTE_EDIT with only that URL to
 * SyncService. If the note has a stored password, it is included and the payload is flagged
 * encrypted. An empty note id or an empty URL makes the loader do nothing; it always returns null.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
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

public class SetNoteSourceURLLoader extends AsyncTaskLoader<Void> {

    private final String    mNoteId;
    private final String    mSourceURL;

    public SetNoteSourceURLLoader(Context context, String noteId, String sourceURL) {
        super(context);
        mNoteId = noteId;
        mSourceURL = sourceURL;
    }

    @Override
    public Void loadInBackground() {
        // Both checks return before any write, so a missing id or URL changes neither the local
        // row nor the server.
        if (TextUtils.isEmpty(mNoteId)) {
            return null;
        }

        if (TextUtils.isEmpty(mSourceURL)) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("source_url", mSourceURL);
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
        ContentResolver contentResolver = getContext().getContentResolver();
        // The local row is updated first; the push below is queued no matter how many rows the
        // update touched.
        contentResolver.update(uri, values, null, null);

        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTE_EDIT);
        bundle.putSerializable("source", mNoteId);

        Gson gson = new Gson();
        SetNoteOperation.Data.Builder builder = new SetNoteOperation.Data.Builder();

        // The password comes from the note's stored settings, because this loader is never given
        // one.
        String password = NetUtils.getNotePassword(getContext(), mNoteId);
        if (!TextUtils.isEmpty(password)) {
            builder.setEncrypt(true);
            builder.setPassword(password);
        }

        builder.setSourceURL(mSourceURL);

        SetNoteOperation.Data data = builder.create();
        bundle.putString("data", gson.toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);

        return null;
    }
}
