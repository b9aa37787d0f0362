/*
 * Deletes one local notebook on a loader background thread and returns the number of notebook rows
 * removed. removeNotebook works in a fixed order. It drops shortcuts to the notebook, moves its
 * notes into the default notebook flagged as recycled, and deletes the notebook's folder. It then
 * queues a deletion push to SyncService and resets the clipper preference if it pointed here. Only
 * then does it delete the notebook row itself.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;

public class DeleteNotebookLoader extends AsyncTaskLoader<Integer> {
	/**
	 * Local object_id of the notebook, used as the selection argument in every provider call
	 * below.
	 */
	private final String mNotebookId;

	public DeleteNotebookLoader(Context context, String notebookId) {
		super(context);
		mNotebookId = notebookId;
	}

	@Override
	public Integer loadInBackground() {
		return removeNotebook();
	}

	private int removeNotebook() {

		// remove reference in short cut list
		ContentResolver cr = getContext().getContentResolver();
		// The count from this delete is ignored; only the final notebook delete is returned.
		cr.delete(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ? ", new String[]{mNotebookId});

		// Notes are moved before the notebook row is deleted, while they still match parent_id
		// equal to this notebook.
		moveNotesToTrash(mNotebookId);

		NoteUtils.deleteNotebookFolder(mNotebookId);

		// sync
		syncDeleteNotebook(mNotebookId);

		// Reset restore clipper notebook
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		String clipper_notebook = sharedpreferences.getString("clipper_selected_notebook", "");
		// If the clipper's saved notebook is the one being deleted, it is pointed at the default
		// notebook so it does not keep a deleted id.
		if (mNotebookId.equals(clipper_notebook)) {
			sharedpreferences.edit().putString("clipper_selected_notebook", NetUtils.getDefaultNotebookId(getContext())).apply();
		}

		// Runs after syncDeleteNotebook, so the remote id lookup there happens while the notebook
		// row still exists; yields 0 when no row had this object_id.
		return cr.delete(NoteProvider.CONTENT_URI_NOTEBOOKS, "object_id = ? ", new String[]{mNotebookId});
	}

	/**
	 * Re-parents every note of notebookId into the notebook from getDefaultNotebookId with recycle
	 * set, after deleting each note's shortcut and search rows; the updated-row count it returns
	 * is ignored by removeNotebook.
	 */
	private int moveNotesToTrash(String notebookId) {
		// move notes to trash
		ContentResolver cr = getContext().getContentResolver();
		String trashId = NetUtils.getDefaultNotebookId(getContext());
		ContentValues values = new ContentValues();
		values.put("recycle", true);
		values.put("parent_id", trashId);

		// remove references in short cut list, while the notes are still found by their parent
		Cursor c = cr.query(NoteProvider.CONTENT_URI_NOTES, new String[]{"object_id"}, "parent_id = ? ", new String[]{notebookId}, null);
		if (c != null) {
			while (c.moveToNext()) {
				// Each note id removes rows with a matching ref_object_id from both the shortcut
				// and the search tables.
				String noteId = c.getString(c.getColumnIndex("object_id"));
				cr.delete(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ? ", new String[]{noteId});
				cr.delete(SearchProvider.CONTENT_URI_SEARCHES, "ref_object_id = ? ", new String[]{noteId});
			}
			c.close();
		}

		return cr.update(NoteProvider.CONTENT_URI_NOTES, values, "parent_id = ? ", new String[]{notebookId});
	}

	/**
	 * Starts SyncService with a NOTEBOOK_DELETE push carrying the notebook's remote id; when that
	 * id is null or empty nothing is pushed.
	 */
	private void syncDeleteNotebook(String notebookId) {
		String sourceId = Utils.getRemoteNotebookId(getContext(), notebookId);
		if (!TextUtils.isEmpty(sourceId)) {
			Intent tIntent = new Intent(getContext(), SyncService.class);
			Bundle extras = new Bundle();
			extras.putSerializable("action", SyncService.Action.PUSH);
			extras.putSerializable("push", RequestEnum.NOTEBOOK_DELETE);
			extras.putSerializable("source", sourceId);
			tIntent.putExtras(extras);
			ServiceHelper.startService(getContext(), tIntent);
		}
	}

}
