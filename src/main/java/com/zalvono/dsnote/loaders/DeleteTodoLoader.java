package com.zalvono.dsnote.loaders;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.DeleteTodoOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.Constants;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class DeleteTodoLoader extends AsyncTaskLoader<Result<Integer>> {
	private static final String TAG = "DeleteTodoLoader";

	/**
	 * When non-null this takes precedence over mNoteId in loadInBackground.
	 */
	private List<String> mTodoIds;
	private String mNoteId;

	public DeleteTodoLoader(Context context) {
		super(context);
	}

	/**
	 * Appends to the list, creating it on first use, so repeated calls accumulate ids.
	 */
	public DeleteTodoLoader setTodoId(String todoId) {
		if (mTodoIds == null) {
			mTodoIds = new ArrayList<>();
		}
		mTodoIds.add(todoId);
		return this;
	}

	/**
	 * Replaces any ids previously added through setTodoId.
	 */
	public DeleteTodoLoader setTodoIds(List<String> todoIds) {
		mTodoIds = todoIds;
		return this;
	}

	public DeleteTodoLoader setNoteId(String noteId) {
		mNoteId = noteId;
		return this;
	}

	@Override
	public Result<Integer> loadInBackground() {
		// Only the note-id path assigns this; batched deletes report no count, so with explicit
		// ids the result stays 0.
		int result = 0;
		List<String> remoteTodoIds = new ArrayList<>();

		ArrayList<ContentProviderOperation> ops = new ArrayList<>();

		if (mTodoIds != null) {
			for (String todoId : mTodoIds) {
				// get remote ids for sync
				String remoteTodoId = Utils.getRemoteTodoId(getContext(), todoId);
				if (!TextUtils.isEmpty(remoteTodoId)) {
					remoteTodoIds.add(remoteTodoId);
				}

				// delete todo
				ops.add(ContentProviderOperation.newDelete(TodoProvider.CONTENT_URI_TODOS)
						.withSelection("object_id = ? ", new String[]{todoId})
						.build());

				// delete todo's sub items, which PARENT_ID = todoId
				ops.add(ContentProviderOperation.newDelete(TodoProvider.CONTENT_URI_TODOS)
						.withSelection("parent_id = ? ", new String[]{todoId})
						.build());

				// apply the operations in chunks
				if (ops.size() > Constants.MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
					// Each to-do adds two ops, so with a limit L the size first exceeds L at L+1
					// or L+2, and that is the chunk size applied.
					applyBatch("com.zalvono.dsnote.tododb", ops);
					// Cleared so already applied operations are not submitted again with the next
					// chunk.
					ops.clear();
				}
			}
			// Applies the leftover operations, at most L of them.
			if (ops.size() > 0) {
				applyBatch("com.zalvono.dsnote.tododb", ops);
			}
		} else if (!TextUtils.isEmpty(mNoteId)) {
			// Filled from the note's to-dos so the reminder loop below also covers this path.
			mTodoIds = new ArrayList<>();
			Cursor cursor = null;
			try {
				Uri uri = Uri.parse(TodoProvider.CONTENT_URI_NOTE_TODOS + "/" + mNoteId);
				cursor = getContext().getContentResolver().query(uri, new String[]{"object_id", "remote_object_id"}, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						mTodoIds.add(cursor.getString(cursor.getColumnIndex("object_id")));
						String remoteTodoId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
						if (!TextUtils.isEmpty(remoteTodoId)) {
							remoteTodoIds.add(remoteTodoId);
						}
					}
				}
			} finally {
				// Closes the cursor even if the query or reading throws; a null cursor is allowed.
				IOUtils.closeSilently(cursor);
			}

			// The listing above runs before this delete, so the ids were read while the rows still
			// existed; the deleted count becomes the load result.
			result = getContext().getContentResolver().delete(TodoProvider.CONTENT_URI_TODOS, "note_id = ? ", new String[]{mNoteId});
		}

		// Always called; the list may be empty.
		syncTodoDelete(remoteTodoIds);

		for (String todoId : mTodoIds) {
			Utils.cancelTodoReminderNotification(getContext(), todoId);
		}

		return new Result<>(result);
	}

	/**
	 * Failures are logged and swallowed, so a failed chunk does not stop later chunks or the sync
	 * and reminder steps.
	 */
	private void applyBatch(String authority, ArrayList<ContentProviderOperation> operations) {
		try {
			getContext().getContentResolver().applyBatch(authority, operations);
		} catch (OperationApplicationException e) {
			Log.e(TAG, "applyBatch OperationApplicationException: ", e);
		} catch (RemoteException e) {
			Log.e(TAG, "applyBatch RemoteException: ", e);
		}
	}

	/**
	 * Source is null here and the remote ids travel as a JSON list in "data"; the list from
	 * loadInBackground is never null, so the push is started even when it is empty.
	 */
	private void syncTodoDelete(List<String> remoteTodoIds) {
		if (remoteTodoIds != null) {
			Intent tIntent = new Intent(getContext(), SyncService.class);
			Bundle extras = new Bundle();
			extras.putSerializable("action", SyncService.Action.PUSH);
			extras.putSerializable("push", RequestEnum.TODO_DELETE);
			extras.putSerializable("source", null);

			DeleteTodoOperation.Data data = new DeleteTodoOperation.Data.Builder()
					.setRemoteTodoIdList(remoteTodoIds)
					.create();
			extras.putString("data", new Gson().toJson(data));
			tIntent.putExtras(extras);
			ServiceHelper.startService(getContext(), tIntent);
		}
	}

}
