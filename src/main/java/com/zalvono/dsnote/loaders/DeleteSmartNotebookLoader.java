/*
 * Deletes one smart notebook locally and, when it has a remote id, queues a SMART_DELETE push to
 * SyncService. Its SMART shortcut is removed first, then the push is started, and finally the
 * smart-notebook row is deleted. The count from that last delete is the load result.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;

public class DeleteSmartNotebookLoader extends AsyncTaskLoader<Integer> {
	private final String mNotebookId;

	public DeleteSmartNotebookLoader(Context context, String notebookId) {
		super(context);
		mNotebookId = notebookId;
	}

	@Override
	public Integer loadInBackground() {
		return removeSmartNotebook();
	}

	private int removeSmartNotebook() {

		// remove reference in short cut list
		ContentResolver cr = getContext().getContentResolver();
		// The category filter limits the delete to SMART shortcuts, so a shortcut of another
		// category with the same ref id is kept.
		cr.delete(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ? and category = ?", new String[]{mNotebookId, ShortcutDao.Category.SMART.toString()});

		// sync
		syncDeleteSmart(mNotebookId);

		// Deleted after syncDeleteSmart, so the remote id lookup happens while the row is still
		// present; yields 0 if no row had this object_id.
		return cr.delete(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, "object_id = ? ", new String[]{mNotebookId});
	}

	private void syncDeleteSmart(String notebookId) {
		// A null or empty remote id means nothing is pushed.
		String sourceId = Utils.getRemoteSmartId(getContext(), notebookId);
		if (!TextUtils.isEmpty(sourceId)) {
			Intent tIntent = new Intent(getContext(), SyncService.class);
			Bundle extras = new Bundle();
			extras.putSerializable("action", SyncService.Action.PUSH);
			extras.putSerializable("push", RequestEnum.SMART_DELETE);
			extras.putSerializable("source", sourceId);
			tIntent.putExtras(extras);
			ServiceHelper.startService(getContext(), tIntent);
		}
	}
}
