/*
 * Renames a note. loadInBackground writes the new title to the note row, queues the note for
 * re-indexing through FullTextSearchWorker, and asks SyncService to push a NOTE_EDIT carrying the
 * title as SetNoteOperation data. It produces no value, so callers learn nothing about how many
 * rows changed.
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
import com.zalvono.dsnote.workers.FullTextSearchWorker;

public class RenameNoteLoader extends AsyncTaskLoader<Void> {
	private final String mNoteId;
	private final String mTitle;

    public RenameNoteLoader(Context context, String noteId, String title) {
        super(context);
	    mNoteId = noteId;
	    mTitle = title;
    }

    @Override
    public Void loadInBackground() {
		// An empty note id or title ends the load with no update, indexing or sync.
		if (TextUtils.isEmpty(mNoteId)) {
			return null;
		}

		if (TextUtils.isEmpty(mTitle)) {
			return null;
		}

		ContentValues values = new ContentValues();
		values.put("title", mTitle);

		Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
		// The update count is ignored; indexing and the push follow even if no row matched.
		getContext().getContentResolver().update(uri, values, null, null);

		FullTextSearchWorker.enqueueIndexNote(getContext(), mNoteId);

		Intent intent = new Intent(getContext(), SyncService.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("action", SyncService.Action.PUSH);
		bundle.putSerializable("push", RequestEnum.NOTE_EDIT);
		bundle.putSerializable("source", mNoteId);
		Gson gson = new Gson();

		SetNoteOperation.Data.Builder setNoteDataBuilder = new SetNoteOperation.Data.Builder();
		// When the note has a password, the pushed data is marked encrypted and carries that
		// password, as in MoveNoteLoader.
		String password = NetUtils.getNotePassword(getContext(), mNoteId);
		if (!TextUtils.isEmpty(password)) {
			setNoteDataBuilder.setEncrypt(true);
			setNoteDataBuilder.setPassword(password);
		}

		setNoteDataBuilder.setTitle(mTitle);
		bundle.putString("data", gson.toJson(setNoteDataBuilder.create()));
		intent.putExtras(bundle);

		ServiceHelper.startService(getContext(), intent);

        return null;
    }
}
