package com.zalvono.dsnote.callables.operations;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.dsnote.net.ApiNSTodo;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SetTodoOperation extends Operation {
	private static final String TAG = "SetTodoOperation";

	private static final String SZ_OBJECT_ID = "object_id";
	private static final String SZ_TITLE = "title";
	private static final String SZ_DUE_DATE = "due_date";
	private static final String SZ_DONE = "done";
	private static final String SZ_PRIORITY = "priority";
	private static final String SZ_REMINDER_OFFSET = "reminder_offset";
	private static final String SZ_NOTE_ID = "note_id";
	private static final String SZ_PARENT_ID = "parent_id";
	private static final String SZ_COMMENT = "comment";
	private static final String SZ_STAR = "star";

	private final Context mContext;
	private final String mTodoId;
	private final Data mData;

	public SetTodoOperation(Context context, String todoId, String jsonData) {
		mContext = context;
		mTodoId = todoId;
		// Parsing happens here, so malformed JSON raises Gson's exception at construction rather
		// than in perform().
		mData = sGson.fromJson(jsonData, Data.class);
	}

	@Override
	public BasicVo perform() throws IOException {
		String remoteTodoId = Utils.getRemoteTodoId(mContext, mTodoId);
		// A null server ID means the to-do has no server counterpart yet, so there is nothing to
		// update.
		if (remoteTodoId == null) {
			return new BasicVo(); // ignore
		}

		return setTodo(remoteTodoId);
	}

	private BasicVo setTodo(String todoId) throws IOException {
		// Uses API version 2 when the server reports support for it and falls back to 1 otherwise.
		int version = NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo", 2) ? 2 : 1;
		ApiNSTodo api = new ApiNSTodo(mContext);
		api.setApiName("SYNO.NoteStation.Todo").setApiMethod(ApiNSTodo.Method.SET).setApiVersion(version);

		// object_id is always a JSON array, even for a single item; for example, ID abc is sent as
		// ["abc"].
		List<String> idList = new ArrayList<>();
		idList.add(todoId);
		api.putParam(SZ_OBJECT_ID, sGson.toJson(idList));
		String title = mData.title;
		// A null or empty title leaves the title parameter out entirely instead of sending an
		// empty value.
		if (!TextUtils.isEmpty(title)) {
			api.putParam(SZ_TITLE, sGson.toJson(title));
		}
		boolean done = mData.isDone;
		api.putParam(SZ_DONE, sGson.toJson(done));
		// Without a parent ID the item is top-level and gets the full field set; the else branch
		// handles sub-items.
		if (TextUtils.isEmpty(mData.parentId)) {
			// Fields the builder never set keep their -1 defaults from Data and are sent as -1.
			long dueTime = mData.dueTime;
			api.putParam(SZ_DUE_DATE, sGson.toJson(dueTime));
			int priority = mData.priority;
			api.putParam(SZ_PRIORITY, sGson.toJson(priority));
			long reminderOffset = mData.reminderOffset;
			api.putParam(SZ_REMINDER_OFFSET, sGson.toJson(reminderOffset));
			String noteId = mData.noteId;
			// The note link is added only when the local note maps to a server note ID; otherwise
			// note_id is omitted.
			if (!TextUtils.isEmpty(noteId)) {
				String remoteNoteId = Utils.getRemoteNoteId(mContext, noteId);
				if (!TextUtils.isEmpty(remoteNoteId)) {
					api.putParam(SZ_NOTE_ID, sGson.toJson(remoteNoteId));
				}
			}
			String comment = mData.comment;
			// A null comment is sent as an empty JSON string rather than as JSON null.
			api.putParam(SZ_COMMENT, sGson.toJson(comment == null ? "" : comment));
			api.putParam(SZ_STAR, sGson.toJson(mData.star));
		} else {
			// The parent must also resolve to a server ID; if it does not, the whole update is
			// skipped, like the unresolved-item case in perform().
			String remoteParentTodoId = Utils.getRemoteTodoId(mContext, mData.parentId);
			if (remoteParentTodoId == null) {
				return new BasicVo(); // ignore
			}
			api.putParam(SZ_PARENT_ID, sGson.toJson(remoteParentTodoId));
		}

		// The response goes through assertErrorCodeVo before it is returned to the caller.
		BasicVo basicVo = api.call(BasicVo.class);
		assertErrorCodeVo(basicVo);

		return basicVo;
	}

	/**
	 * Mirrors the request fields; the numeric fields start at -1 so that a value that was never
	 * set can be told apart from a real zero.
	 */
	public static class Data {
		private String title;
		private long dueTime = -1;
		private boolean isDone;
		private int priority = -1;
		private long reminderOffset = -1;
		private String noteId;
		private String parentId;
		private String comment;
		private boolean star;

		/**
		 * The private constructor leaves only the Builder and Gson's reflective parsing as ways to
		 * create instances.
		 */
		private Data() {
		}

		public static class Builder {
			private final Data data;

			public Builder() {
				data = new Data();
			}

			public Builder setTitle(String title) {
				data.title = title;
				return this;
			}

			public Builder setDueTime(long dueTime) {
				data.dueTime = dueTime;
				return this;
			}

			public Builder setDone(boolean done) {
				data.isDone = done;
				return this;
			}

			public Builder setPriority(int priority) {
				data.priority = priority;
				return this;
			}

			public Builder setReminderOffset(long reminderOffset) {
				data.reminderOffset = reminderOffset;
				return this;
			}

			public Builder setNoteId(String noteId) {
				data.noteId = noteId;
				return this;
			}

			public Builder setParentId(String parentId) {
				data.parentId = parentId;
				return this;
			}

			public Builder setComment(String comment) {
				data.comment = comment;
				return this;
			}

			public Builder setStar(boolean star) {
				data.star = star;
				return this;
			}

			/**
			 * Returns the builder's single Data instance, so setter calls made after create() also
			 * change any Data already returned.
			 */
			public Data create() {
				return data;
			}
		}
	}
}
