/*
 * Deletes the shortcut for one referenced object and asks SyncService to push a SHORTCUT_DELETE
 * for it. The shortcut row is removed through a URI with the id appended. The push intent then
 * carries the local reference id as source and the shortcut category, serialized by Gson, as JSON
 * data.
 */
package com.zalvono.dsnote.loaders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.DeleteShortcutOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;

public class DeleteShortcutLoader extends AsyncTaskLoader<Result<Void>> {
	private final String mRefObjId;
	/**
	 * Sent in the push payload so the deletion carries the category of the shortcut.
	 */
	private final ShortcutDao.Category mCategory;

	public DeleteShortcutLoader(Context context, String refObjId, ShortcutDao.Category category) {
		super(context);
		mRefObjId = refObjId;
		mCategory = category;
	}

	@Override
	public Result<Void> loadInBackground() {
		// Selection is null; the target is given only by the id appended to the shortcuts URI.
		Uri deleteUri = Uri.parse(NoteProvider.CONTENT_URI_SHORTCUTS + "/" + mRefObjId);
		getContext().getContentResolver().delete(deleteUri, null, null);
		syncShortcutDelete(mRefObjId, mCategory);
		// The delete count is not reported; the load result is null.
		return null;
	}

	private void syncShortcutDelete(String refObjId, ShortcutDao.Category category) {
		Intent tIntent = new Intent(getContext(), SyncService.class);
		Bundle extras = new Bundle();
		extras.putSerializable("action", SyncService.Action.PUSH);
		extras.putSerializable("push", RequestEnum.SHORTCUT_DELETE);
		extras.putSerializable("source", refObjId);

		DeleteShortcutOperation.Data data = new DeleteShortcutOperation.Data.Builder()
				.setType(category)
				.create();
		// The category goes out as a JSON string under "data", next to the local refObjId as
		// "source"; no remote id is looked up here.
		extras.putString("data", new Gson().toJson(data));
		tIntent.putExtras(extras);
		ServiceHelper.startService(getContext(), tIntent);
	}

}
