/*
 * Deletes a tag, strips its title from the tag lists of the notes that carry it, and pushes a
 * TAG_DELETE to SyncService. The tag row's items column holds a JSON array of note ids. For each
 * of those ids, updateNoteDB rewrites that note's JSON tags array without the title. Shortcuts are
 * removed first and the tag row is deleted last; that delete count is the load result.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DeleteTagLoader extends AsyncTaskLoader<Integer> {
	private final String mTagId;
	/**
	 * Tag name as stored in notes' tags arrays; notes are edited by matching this title, not
	 * mTagId.
	 */
	private final String mTitle;

	public DeleteTagLoader(Context context, String tagId, String title) {
		super(context);
		mTagId = tagId;
		mTitle = title;
	}

	@Override
	public Integer loadInBackground() {
		ContentResolver contentResolver = getContext().getContentResolver();

		// remove reference in short cut list
		contentResolver.delete(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ? ", new String[]{mTagId});

		// remove tag in notes
		Cursor c = contentResolver.query(NoteProvider.CONTENT_URI_TAGS, new String[]{"items"}, "tag_id = ? ", new String[]{mTagId}, null);
		if (c != null) {
			// Only the first matching tag row is read; items JSON such as ["n1","n2"] calls
			// updateNoteDB for n1 and then n2.
			if (c.moveToFirst()) {
				// parse
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<String>>() {}.getType();
				ArrayList<String> items = gson.fromJson(c.getString(c.getColumnIndex("items")), type);
				// Gson returns null for a null column or a JSON null, and then no note is changed.
				if (items != null) {
					for (String noteId : items) {
						updateNoteDB(noteId, mTitle);
					}
				}
			}
			c.close();
		}

		// sync
		syncTagDelete(mTagId);

		// The tag row goes last because its items list is what finds the notes to edit; returns
		// the number of tag rows deleted.
		return contentResolver.delete(NoteProvider.CONTENT_URI_TAGS, "tag_id = ? ", new String[]{mTagId});
	}

	/**
	 * Reads one note's tags JSON, removes the first entry equal to title and writes the array
	 * back. For example, ["work","home"] with title "home" becomes ["work"], while an absent title
	 * rewrites the same array unchanged.
	 */
	private void updateNoteDB(String noteId, String title) {
		ContentResolver contentResolver = getContext().getContentResolver();

		Cursor c = contentResolver.query(NoteProvider.CONTENT_URI_NOTES, new String[]{"tags"}, "object_id = ? ", new String[]{noteId}, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// parse
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<String>>() {}.getType();
				ArrayList<String> tags = gson.fromJson(c.getString(c.getColumnIndex("tags")), type);
				if (tags != null) {
					for (int i = 0; i < tags.size(); i++) {
						if (tags.get(i).equals(title)) {
							tags.remove(i);
							// Stops after one removal, so later duplicates of the title stay in
							// the array.
							break;
						}
					}
					ContentValues values = new ContentValues();
					values.put("tags", gson.toJson(tags));
					contentResolver.update(NoteProvider.CONTENT_URI_NOTES, values, "object_id = ? ", new String[]{noteId});
				}
			}
			c.close();
		}
	}

	/**
	 * The local tag id is sent as source with no remote id lookup, and the push is started on
	 * every call.
	 */
	private void syncTagDelete(String tagId) {
		Intent tIntent = new Intent(getContext(), SyncService.class);
		Bundle extras = new Bundle();
		extras.putSerializable("action", SyncService.Action.PUSH);
		extras.putSerializable("push", RequestEnum.TAG_DELETE);
		extras.putSerializable("source", tagId);
		tIntent.putExtras(extras);
		ServiceHelper.startService(getContext(), tIntent);
	}

}
