/*
 * For each object id, removes its shortcut and then handles the row by category. It queues a
 * JOINED_EXIT push with the remote id and username, then deletes the local notebook, smart
 * notebook or note row. Notes also lose their search row and cached folder before the push. The
 * result sums the object rows deleted across all ids, or carries an exception when no ids were
 * given.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.ExitJoinedOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExitJoinedLoader extends AsyncTaskLoader<Result<Integer>> {
	/**
	 * One category applies to every id in the list, so each loader handles objects of a single
	 * kind.
	 */
	private final ShortcutDao.Category mCategory;
	private String mUsername;
	/**
	 * Starts as an empty list; setObjIds replaces it, and a null list is reported as an error by
	 * loadInBackground.
	 */
	private List<String> mObjIds;
	/**
	 * A single Gson instance is reused for every push payload.
	 */
	private final Gson mGson;

	public ExitJoinedLoader(Context context, ShortcutDao.Category category) {
		super(context);
		mCategory = category;
		mObjIds = new ArrayList<>();
		mGson = new Gson();
	}

	public ExitJoinedLoader setObjId(String objId) {
		mObjIds.add(objId);
		return this;
	}

	public ExitJoinedLoader setObjIds(List<String> objIds) {
		mObjIds = objIds;
		return this;
	}

	public ExitJoinedLoader setUsername(String username) {
		mUsername = username;
		return this;
	}

	@Override
	public Result<Integer> loadInBackground() {
		// Returns an error Result instead of a count when there is nothing to exit.
		if (mObjIds == null || mObjIds.isEmpty()) {
			return new Result<>(new Exception("empty objIds"));
		}

		int result = 0;
		ContentResolver cr = getContext().getContentResolver();

		for (String objId : mObjIds) {
			// remove reference in short cut list
			Uri delUri = Uri.parse(NoteProvider.CONTENT_URI_SHORTCUTS + "/" + objId);
			// The shortcut deletion count is not added to the result.
			cr.delete(delUri, null, null);

			// remove joined object, and sync
			int removeJoinedCount = 0;
			// A category with no case skips all of this, so only the shortcut is removed and 0 is
			// added.
			switch (mCategory) {
			case NOTEBOOK:
				// The remote id is looked up before the local row is deleted.
				syncJoinedExit(Utils.getRemoteNotebookId(getContext(), objId), mUsername);
				delUri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + objId);
				removeJoinedCount = cr.delete(delUri, null, null);
				break;
			case SMART:
				syncJoinedExit(Utils.getRemoteSmartId(getContext(), objId), mUsername);
				delUri = Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS + "/" + objId);
				removeJoinedCount = cr.delete(delUri, null, null);
				break;
			case NOTE:
				// remove note search
				delUri = Uri.parse(SearchProvider.CONTENT_URI_SEARCHES + "/" + objId);
				cr.delete(delUri, null, null);

				// clean up cache
				NoteUtils.deleteNoteFolder(objId);

				syncJoinedExit(Utils.getRemoteNoteId(getContext(), objId), mUsername);
				delUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + objId);
				removeJoinedCount = cr.delete(delUri, null, null);
				break;
			}

			// Exiting three notes where one row is already gone adds 1 + 1 + 0, giving 2.
			result += removeJoinedCount;
		}

		return new Result<>(result);
	}

	private void syncJoinedExit(String sourceId, String username) {
		// Only a null remote id skips the push; an empty string is still sent.
		if (sourceId != null) {
			Intent intent = new Intent(getContext(), SyncService.class);
			Bundle extras = new Bundle();
			extras.putSerializable("action", SyncService.Action.PUSH);
			extras.putSerializable("push", RequestEnum.JOINED_EXIT);
			extras.putSerializable("source", sourceId);

			ExitJoinedOperation.Data data = new ExitJoinedOperation.Data.Builder()
					.setUsername(username)
					.create();
			// Gson omits null fields by default, so an unset username is left out of the JSON
			// payload.
			extras.putString("data", mGson.toJson(data));
			intent.putExtras(extras);
			ServiceHelper.startService(getContext(), intent);
		}
	}
}
