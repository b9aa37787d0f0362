package com.zalvono.dsnote.tasks.pushactions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSTodo;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NoteSetVo;
import com.zalvono.dsnote.vos.api.TodoVo;

import java.io.IOException;

public class CreateTodoAction {
    private static final String TAG = CreateTodoAction.class.getSimpleName();

    /**
     * Request parameter names. Each value is JSON-encoded with Gson before it is sent, so a string
     * goes out quoted and a boolean goes out as true or false.
     */
    private static final String SZ_TITLE = "title";
    private static final String SZ_DUE_DATE = "due_date";
    private static final String SZ_DONE = "done";
    private static final String SZ_PRIORITY = "priority";
    private static final String SZ_REMINDER_OFFSET = "reminder_offset";
    private static final String SZ_NOTE_ID = "note_id";

    private Context mContext;
    private String mTodoId;
    private Gson mGson;
    /**
     * Parsed once in the constructor and read field by field in createTodo, so the data string has
     * to be a JSON object whose keys match Data's field names.
     */
    private Data mData;

    public CreateTodoAction(Context context, String todoId, String data) {
        mContext = context;
        mTodoId = todoId;
        mGson = new Gson();
        mData = mGson.fromJson(data, Data.class);
    }

    /**
     * parseResponse runs only after createTodo returns. When createTodo returns null for an empty
     * title, parseResponse does nothing and the Result holds null rather than an exception.
     */
    public Result<TodoVo> perform() {
        TodoVo todoVo;

        try {
            todoVo = createTodo();
            parseResponse(mTodoId, todoVo);
        } catch (IOException ioe) {
            return new Result<>(ioe);
        }

        return new Result<>(todoVo);
    }

    /**
     * Builds the create request, sends it and returns the server's reply. It returns null without
     * any network call when the title is empty, and it throws when the reply is missing or carries
     * an error code.
     */
    private TodoVo createTodo() throws IOException {

        ApiNSTodo request = new ApiNSTodo(mContext);
        request.setApiName("SYNO.NoteStation.Todo")
                .setApiMethod(ApiNSTodo.Method.CREATE)
                .setApiVersion(1);

        String title = mData.getTitle();
        // A null or empty title stops here before any request or note lookup happens.
        if (TextUtils.isEmpty(title)) {
            Log.e(TAG, "title must not be empty");
            return null;
        } else {
            request.putParam(SZ_TITLE, mGson.toJson(title));
        }

        // Due time, done flag, priority and reminder offset are always sent once the title passes.
        // A zero or false value in Data goes out as-is and is not omitted.
        long dueTime = mData.getDueTime();
        request.putParam(SZ_DUE_DATE, mGson.toJson(dueTime));

        boolean isDone = mData.isDone();
        request.putParam(SZ_DONE, mGson.toJson(isDone));

        int priority = mData.getPriority();
        request.putParam(SZ_PRIORITY, mGson.toJson(priority));

        long reminderOffset = mData.getReminderOffset();
        request.putParam(SZ_REMINDER_OFFSET, mGson.toJson(reminderOffset));

        // The note link is optional. With no note id, no note_id parameter is sent, and a note id
        // with no matching local row is also left out without any error.
        String noteId = mData.getNoteId();
        if (!TextUtils.isEmpty(noteId)) {
            Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                    null,
                    "object_id = ?",
                    new String[]{noteId},
                    null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The title, notebook id and encrypt flag are read along with the remote id
                    // because a note that was never pushed has to be created with these same
                    // values.
                    String remoteNoteId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
                    String noteTitle = cursor.getString(cursor.getColumnIndex("title"));
                    String notebookId = cursor.getString(cursor.getColumnIndex("parent_id"));
                    boolean encrypt;
                    // The encrypt column holds an integer, and only the value 1 counts as
                    // encrypted.
                    if (cursor.getInt(cursor.getColumnIndex("encrypt")) == 1) {
                        encrypt = true;
                    } else {
                        encrypt = false;
                    }

                    if (TextUtils.isEmpty(remoteNoteId)) {
                        // create note
                        long ctime = System.currentTimeMillis() / 1000;
                        String password = NetUtils.getNotePassword(mContext, noteId);

                        CreateNoteAction.Data data = new CreateNoteAction.Data(noteTitle, ctime, notebookId, encrypt, password);
                        String sData = mGson.toJson(data);
                        Result<NoteSetVo> result = new CreateNoteAction(mContext, noteId, sData).perform();
                        if (result.hasException()) {
                            throw new IOException(result.getException());
                        }

                        NoteSetVo noteSetVo = result.getResult();
                        // A missing reply or a missing data block counts as failure, because
                        // without the object id there is no note_id to send.
                        if (noteSetVo == null) {
                            throw new IOException("empty value object");
                        }

                        NoteSetVo.NoteSetDataVo noteSetDataVo = noteSetVo.getData();
                        if (noteSetDataVo == null) {
                            throw new IOException("empty value object");
                        }

                        remoteNoteId = noteSetDataVo.getObjectId();
                    }

                    // remoteNoteId now holds either the value stored locally or the one the server
                    // just returned.
                    request.putParam(SZ_NOTE_ID, mGson.toJson(remoteNoteId));
                }
                cursor.close();
            }
        }

        // A null reply is reported as an unknown API error code. A reply whose error block is set
        // is turned into an exception through ApiRequest.ErrorCode.fromErrorCode and thrown.
        TodoVo todoVo = request.call(TodoVo.class);
        if (null == todoVo) {
            throw new ErrorCodeException(ApiRequest.ErrorCode.WEBAPI_ERR_UNKNOWN);
        }
        BasicVo.ErrorCodeVo errorCodeVo = todoVo.getError();
        if (null != errorCodeVo) {
            int err = errorCodeVo.getCode();
            Log.e(TAG, "createTodo: " + err);
            throw ApiRequest.ErrorCode.fromErrorCode(err);
        }

        return todoVo;
    }

    private void parseResponse(String todoId, TodoVo todoVo) throws IOException {
        if (null != todoVo) {
            TodoVo.TodoDataVo dataVo = todoVo.getData();
            if (null != dataVo) {
                ContentValues cv = new ContentValues();
                cv.put("remote_object_id", dataVo.getObjectId());

                mContext.getContentResolver().update(
                        TodoProvider.CONTENT_URI_TODOS,
                        cv,
                        "object_id = ? ",
                        new String[] {todoId}
                );
            }
        }
    }


    /**
     * The shape of the JSON payload the constructor parses. Gson fills these fields by name, so
     * renaming a field changes which JSON key it reads.
     */
    public static class Data {

        private String title;
        private long dueTime;
        private boolean isDone;
        private int priority;
        private long reminderOffset;
        private String noteId;

        public String getTitle() {
            return title;
        }

        public long getDueTime() {
            return dueTime;
        }

        public boolean isDone() {
            return isDone;
        }

        public int getPriority() {
            return priority;
        }

        public long getReminderOffset() {
            return reminderOffset;
        }

        public String getNoteId() {
            return noteId;
        }

        public Data(final String title, final long dueTime, final boolean isDone,
                    final int priority, final long reminderOffset, final String noteId) {
            this.title = title;
            this.dueTime = dueTime;
            this.isDone = isDone;
            this.priority = priority;
            this.reminderOffset = reminderOffset;
            this.noteId = noteId;
        }
    }
}
