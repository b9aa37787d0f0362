package com.zalvono.dsnote.callables.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalvono.dsnote.net.ApiNSTodo;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.TodoVo;
import com.zalvono.sylib.util.IOUtils;

import java.io.IOException;

public class CreateTodoOperation extends Operation {
    private static final String TAG = CreateTodoOperation.class.getSimpleName();

    /**
     * Request parameter names; every value is encoded with sGson before sending, so a title such
     * as Buy milk goes out as the JSON string "Buy milk".
     */
    private static final String SZ_TITLE = "title";
    private static final String SZ_DUE_DATE = "due_date";
    private static final String SZ_DONE = "done";
    private static final String SZ_PRIORITY = "priority";
    private static final String SZ_REMINDER_OFFSET = "reminder_offset";
    private static final String SZ_NOTE_ID = "note_id";
    private static final String SZ_COMMENT = "comment";
    private static final String SZ_PARENT_ID = "parent_id";
    private static final String SZ_STAR = "star";

    private final Context mContext;
    private final String  mTodoId;
    /**
     * Decoded once from the JSON data string; createTodo and parseResponse both read it, and
     * parseResponse relies on parentId to decide whether to store remote_parent_id.
     */
    private final Data    mData;

    public CreateTodoOperation(Context context, String key, String data) {
        mContext = context;
        mTodoId = key;
        mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {
        // first check if this todo still exists locally.
        Cursor c = null;
        try {
            // For a key of 42 this queries CONTENT_URI_TODOS/42; only _id is projected because
            // only the row count matters.
            Uri queryUri = Uri.parse(TodoProvider.CONTENT_URI_TODOS + "/" + mTodoId);
            c = mContext.getContentResolver().query(
                    queryUri,
                    new String[] { "_id" },
                    null, null, null);
            // if todo no longer exists in SQLite db, do nothing.
            if (c == null || c.getCount() <= 0) {
                return new BasicVo();
            }
        } finally {
            // Closed in finally so the cursor is released on the early return as well as on the
            // normal path.
            IOUtils.closeSilently(c);
        }

        // createTodo throws IOException on an empty title or a server error; that propagates out
        // of perform and the local row is left without a remote id.
        TodoVo vo = createTodo();
        parseResponse(vo);
        return vo;
    }

    private TodoVo createTodo() throws IOException {
        int apiVersion =
                NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo", 2) ? 2 : 1;

        ApiNSTodo request = new ApiNSTodo(mContext);
        request.setApiName("SYNO.NoteStation.Todo")
                .setApiMethod(ApiNSTodo.Method.CREATE)
                .setApiVersion(apiVersion);

        String title = mData.title;
        // A null or empty title aborts the operation before any network call.
        if (TextUtils.isEmpty(title)) throw new IOException("todo task title is empty");
        request.putParam(SZ_TITLE, sGson.toJson(title));

        boolean isDone = mData.isDone;
        request.putParam(SZ_DONE, sGson.toJson(isDone));

        // A non-empty local parentId makes this a subtask, so the else branch that sets due date,
        // priority, reminder, note, comment and star is skipped.
        if (!TextUtils.isEmpty(mData.parentId)) {
            String parentId = Utils.getRemoteTodoId(mContext, mData.parentId);
            if (TextUtils.isEmpty(parentId)) {
                Log.d(TAG, "remote todoId is empty");
                return new TodoVo();
            }
            request.putParam(SZ_PARENT_ID, sGson.toJson(parentId));

        } else {
            // dueTime, priority and reminderOffset default to -1 in Data and are sent as -1 when
            // never set.
            long dueDate = mData.dueTime;
            request.putParam(SZ_DUE_DATE, sGson.toJson(dueDate));

            int priority = mData.priority;
            request.putParam(SZ_PRIORITY, sGson.toJson(priority));

            long reminderOffset = mData.reminderOffset;
            request.putParam(SZ_REMINDER_OFFSET, sGson.toJson(reminderOffset));

            String noteId = mData.noteId;
            if (!TextUtils.isEmpty(noteId)) {
                Cursor c = null;
                try {
                    Uri queryUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
                    c = mContext.getContentResolver().query(
                            queryUri,
                            new String[] { "remote_object_id" }, null, null, null);
                    // moveToFirst is false when the note query matched no row, which skips the
                    // link.
                    if (c != null && c.moveToFirst()) {
                        int idx = c.getColumnIndex("remote_object_id");
                        String remoteNoteId = c.getString(idx);
                        if (TextUtils.isEmpty(remoteNoteId)) {
                            Log.w(TAG, "remoteNoteId is empty, noteId = " + noteId);
                        } else {
                            request.putParam(SZ_NOTE_ID, sGson.toJson(remoteNoteId));
                        }
                    }
                } finally {
                    IOUtils.closeSilently(c);
                }
            }

            String comment = mData.comment;
            // An empty comment is left out of the request rather than sent as an empty string.
            if (!TextUtils.isEmpty(comment)) {
                request.putParam(SZ_COMMENT, sGson.toJson(comment));
            }

            request.putParam(SZ_STAR, sGson.toJson(mData.star));
        }

        TodoVo vo = request.call(TodoVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    private void parseResponse(TodoVo vo) throws IOException {
        assertErrorCodeVo(vo);

        TodoVo.TodoDataVo dataVo = vo.getData();
        if (dataVo == null) {
            Log.d(TAG, "ignore empty data value object");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("remote_object_id", dataVo.getObjectId());
        // remote_parent_id is stored only for subtasks, matching the branch that sent parent_id in
        // createTodo.
        if (!TextUtils.isEmpty(mData.parentId)) {
            values.put("remote_parent_id", dataVo.getParentId());
        }

        Uri updateUri = Uri.parse(TodoProvider.CONTENT_URI_TODOS + "/" + mTodoId);
        // Updates the row addressed by mTodoId, the same one checked at the start of perform.
        mContext.getContentResolver().update(updateUri, values, null, null);
    }

    /**
     * Payload of the operation, assembled with Builder and read back from JSON by the constructor;
     * -1 in dueTime, priority and reminderOffset means the value was never set.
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

        private Data() {}

        public static class Builder {
            private final Data data;

            public Builder() {
                data = new Data();
            }

            public Builder setTitle(String title) {
                data.title = title;
                return this;
            }

            public Builder setDueTime(long time) {
                data.dueTime = time;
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

            public Builder setReminderOffset(long offset) {
                data.reminderOffset  = offset;
                return this;
            }

            public Builder setNoteId(String id) {
                data.noteId = id;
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

            public Builder setStar(boolean isStar) {
                data.star = isStar;
                return this;
            }

            /**
             * Returns the builder's own instance, so setter calls made after create still change
             * it.
             */
            public Data create() {
                return data;
            }
        }
    }
}
