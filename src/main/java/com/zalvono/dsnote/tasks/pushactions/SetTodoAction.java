package com.zalvono.dsnote.tasks.pushactions;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSTodo;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SetTodoAction {
    private static final String TAG = SetTodoAction.class.getSimpleName();
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_TITLE = "title";
    private static final String SZ_DONE = "done";
    private static final String SZ_DUE_DATE = "due_date";
    private static final String SZ_PRIORITY = "priority";
    private static final String SZ_REMINDER_OFFSET = "reminder_offset";
    private static final String SZ_NOTE_ID = "note_id";
    private Context mContext;
    private String mTodoId;
    private Data mData;
    /**
     * One Gson instance both parses the payload and encodes every request parameter.
     */
    private Gson mGson;

    public SetTodoAction(Context context, String taskId, String data) {
        mContext = context;
        mTodoId = taskId;
        mGson = new Gson();
        mData = mGson.fromJson(data, Data.class);
    }

    public Result<BasicVo> perform() {
        return setTodo(mTodoId);
    }

    private Result<BasicVo> setTodo(String todoId) {
        BasicVo basicVo = null;
        Result<BasicVo> result;

        String remoteTodoId = Utils.getRemoteTodoId(mContext, todoId);
        if (remoteTodoId == null) {
            result = new Result<BasicVo>(new BasicVo());
        } else {
            try {
                ApiNSTodo request = new ApiNSTodo(mContext);

                request.setApiName("SYNO.NoteStation.Todo")
                       .setApiMethod(ApiNSTodo.Method.SET)
                       .setApiVersion(1);

                List<String> remoteTodoIds = new ArrayList<String>();
                remoteTodoIds.add(remoteTodoId);

                request.putParam(SZ_OBJECT_ID, mGson.toJson(remoteTodoIds));

                {
                    String title = mData.getTitle();
                    // An empty or null title is left out, so the request then has no title
                    // parameter.
                    if (!TextUtils.isEmpty(title)) {
                        request.putParam(SZ_TITLE, mGson.toJson(title));
                    }
                }

                {
                    boolean done = mData.isDone();
                    // The done flag, due date, priority and reminder offset are always sent.
                    // Fields missing from the payload keep their Data defaults, so a missing due
                    // date goes out as -1.
                    request.putParam(SZ_DONE, mGson.toJson(done));
                }

                {
                    long dueTime = mData.getDueTime();
                    request.putParam(SZ_DUE_DATE, mGson.toJson(dueTime));
                }

                {
                    int priority = mData.getPriority();
                    request.putParam(SZ_PRIORITY, mGson.toJson(priority));
                }

                {
                    long reminderOffset = mData.getReminderOffset();
                    request.putParam(SZ_REMINDER_OFFSET, mGson.toJson(reminderOffset));
                }

                {
                    String noteId = mData.getNoteId();
                    // The note link is sent only when both the local note id and its remote id are
                    // non-empty; otherwise note_id is left out.
                    if (!TextUtils.isEmpty(noteId)) {
                        // To get remote note object id by note pri key object id.
                        String remoteNoteId = Utils.getRemoteNoteId(mContext, noteId);
                        if (!TextUtils.isEmpty(remoteNoteId)) {
                            request.putParam(SZ_NOTE_ID, mGson.toJson(remoteNoteId));
                        }
                    }
                }

                basicVo = request.call(BasicVo.class);
                // Logged and thrown so the catch below turns it into a failed Result.
                if (basicVo == null) {
                    Log.e(TAG, "basicVo is null");
                    throw new IOException("basicVo is null");
                }

                BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
                if (errorCodeVo != null) {
                    int err = errorCodeVo.getCode();
                    Log.e(TAG, "setTodo: " + err);
                    // ApiRequest.ErrorCode.fromErrorCode turns the server's error code into an
                    // exception, which is thrown in place of the response.
                    throw ApiRequest.ErrorCode.fromErrorCode(err);
                }

                result = new Result<BasicVo>(basicVo);
            } catch (IOException ioe) {
                Log.e(TAG, "setTodo: ", ioe);
                result = new Result<BasicVo>(ioe);
            }
        }

        return result;
    }

    /**
     * Gson target for the payload. Because no constructor is declared, Gson uses the default one,
     * so numeric fields missing from the JSON keep their -1 initial values and isDone stays false.
     * The done flag is read from the JSON key isDone, matching the field name.
     */
    public static class Data {
        private String title;
        private boolean isDone;
        private long dueTime = -1;
        private int priority = -1;
        private long reminderOffset = -1;
        private String noteId;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isDone() {
            return isDone;
        }

        public void setDone(boolean done) {
            isDone = done;
        }

        public long getDueTime() {
            return dueTime;
        }

        public void setDueTime(long dueTime) {
            this.dueTime = dueTime;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public long getReminderOffset() {
            return reminderOffset;
        }

        public void setReminderOffset(long reminderOffset) {
            this.reminderOffset = reminderOffset;
        }

        public String getNoteId() {
            return noteId;
        }

        public void setNoteId(String noteId) {
            this.noteId = noteId;
        }
    }
}
