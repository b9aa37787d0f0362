package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.CreateTodoOperation;
import com.zalvono.dsnote.callables.operations.DeleteTodoOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetTodoOperation;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateTodoLoader extends AsyncTaskLoader<Result<Integer>> {
    private final Gson mGson = new Gson();

    /**
     * When this list is non-null it selects list mode. setTodo appends to it, while setTodos keeps
     * the caller's list object itself, so a later setTodo call adds to that list.
     */
    private List<TodoDao> mTodoDaos;
    private List<String> mTodoIds;
    /**
     * These are boxed so that null can mean the field is left unchanged in id mode.
     */
    private Boolean mIsDone;
    private Integer mPriority;
    private Long mDueTime;

    public UpdateTodoLoader(@NonNull Context context) {
        super(context);
    }

    public UpdateTodoLoader setTodo(@NonNull TodoDao todo) {
        if (mTodoDaos == null) {
            mTodoDaos = new ArrayList<>();
        }
        mTodoDaos.add(todo);
        return this;
    }

    public UpdateTodoLoader setTodos(@NonNull List<TodoDao> todos) {
        mTodoDaos = todos;
        return this;
    }

    public UpdateTodoLoader setTodoId(@NonNull String todoId) {
        if (mTodoIds == null) {
            mTodoIds = new ArrayList<>();
        }
        mTodoIds.add(todoId);
        return this;
    }

    public UpdateTodoLoader setTodoIds(@NonNull List<String> todoIds) {
        mTodoIds = todoIds;
        return this;
    }

    public UpdateTodoLoader setIsDone(boolean isDone) {
        mIsDone = isDone;
        return this;
    }

    public UpdateTodoLoader setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public UpdateTodoLoader setDueTime(long dueTime) {
        mDueTime = dueTime;
        return this;
    }

    @Override
    public Result<Integer> loadInBackground() {
        // List mode wins if both a list and ids were given, and the ids are then ignored.
        if (mTodoDaos != null) {
            return updateFromTodoList();
        } else {
            return updateFromParams();
        }
    }

    private Result<Integer> updateFromTodoList() {
        int updated = 0;
        for (TodoDao todoDao : mTodoDaos) {
            String todoId = todoDao.getTodoId();
            String title = todoDao.getTitle();
            long dueTime = todoDao.getDueTime();
            boolean isDone = todoDao.isDone();
            int priority = todoDao.getPriority();
            long reminderOffset = todoDao.getReminderOffset();
            String noteId = todoDao.getNoteId();
            boolean isStar = todoDao.isStar();
            String comment = todoDao.getComment();
            List<TodoDao> subTasks = todoDao.getSubTasks();

            ContentValues values = new ContentValues();
            values.put("object_id", todoId);
            // An empty title is not written, so the stored title is kept, yet the push below still
            // sends the empty value.
            if (!TextUtils.isEmpty(title)) {
                values.put("title", title);
            }
            values.put("due_date", dueTime);
            values.put("done", isDone);
            values.put("priority", priority);
            values.put("reminder_offset", reminderOffset);
            values.put("note_id", noteId);
            values.put("star", isStar);
            values.put("comment", comment);
            // new_add is cleared on every row written here.
            values.put("new_add", 0);

            String where = "object_id = ?";
            String[] selectionArgs = new String[]{ todoId };
            updated += getContext().getContentResolver().update(TodoProvider.CONTENT_URI_TODOS, values, where, selectionArgs);

            syncUpdateTodo(todoId, title, dueTime, isDone, priority, reminderOffset, noteId, comment, isStar);

            updateSubTasks(subTasks, todoId);

            Utils.updateTodoReminderNotification(getContext(), todoId, dueTime, reminderOffset);
        }
        return new Result<>(updated);
    }

    /**
     * Reconciles a parent's subtasks. Stored children are loaded as local id to remote id. Each
     * incoming subtask is updated if present, and removed from the map, or else inserted. Whatever
     * remains is deleted locally and its remote ids are pushed for deletion. Example: stored {a,
     * b}, incoming {b, c}: b is updated, c is inserted, a is deleted, and a's remote id is sent.
     */
    private void updateSubTasks(List<TodoDao> todoDaos, String parentId) {
        ContentResolver resolver = getContext().getContentResolver();
        Map<String, String> localIdMap = new HashMap<>(); // todoId, remoteTodoId

        Cursor cursor = null;
        try {
            cursor = resolver.query(TodoProvider.CONTENT_URI_TODOS, new String[]{"object_id", "remote_object_id"}, "parent_id = ?", new String[]{ parentId }, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String todoId = cursor.getString(cursor.getColumnIndex("object_id"));
                    String remoteTodoId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
                    localIdMap.put(todoId, remoteTodoId);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        List<TodoDao> insertTodos = new ArrayList<>();
        List<TodoDao> updateTodos = new ArrayList<>();

        // A null subtask list counts as empty, which deletes every stored child of the parent.
        if (todoDaos != null) {
            for (TodoDao todoDao : todoDaos) {
                String todoId = todoDao.getTodoId();

                ContentValues values = new ContentValues();
                values.put("done", todoDao.isDone());
                values.put("title", todoDao.getTitle());
                // parent_id is written on both update and insert, so a matched child stays
                // attached to this parent.
                values.put("parent_id", parentId);

                if (localIdMap.containsKey(todoId)) {
                    getContext().getContentResolver().update(TodoProvider.CONTENT_URI_TODOS, values, "object_id = ? ", new String[]{todoId});
                    localIdMap.remove(todoId);
                    updateTodos.add(todoDao);

                } else {
                    values.put("object_id", todoId);
                    getContext().getContentResolver().insert(TodoProvider.CONTENT_URI_TODOS, values);
                    insertTodos.add(todoDao);
                }
            }
        }

        for (String todoId : localIdMap.keySet()) {
            getContext().getContentResolver().delete(TodoProvider.CONTENT_URI_TODOS, "object_id = ?", new String[]{ todoId });
        }

        // This list holds remote ids, not the local ids used in the deletes above, since the
        // delete push addresses server records.
        List<String> deleteTodoList = new ArrayList<>(localIdMap.values());

        // All local inserts, updates and deletes are finished before any subtask push is queued.
        for (TodoDao todoDao : insertTodos) {
            syncCreateSubTask(todoDao.getTodoId(), todoDao.isDone(), todoDao.getTitle(), parentId);
        }

        for (TodoDao todoDao : updateTodos) {
            syncUpdateSubTask(todoDao.getTodoId(), todoDao.isDone(), todoDao.getTitle(), parentId);
        }

        syncDeleteSubTasks(deleteTodoList);
    }

    /**
     * Id mode writes the same set of values to every listed id and then pushes each row's full
     * state.
     */
    private Result<Integer> updateFromParams() {
        if (mTodoIds == null || mTodoIds.isEmpty()) {
            // An empty or missing id list is reported as an error Result rather than a count of 0.
            return new Result<>(new Exception("empty todoId"));
        }

        ContentValues values = new ContentValues();

        if (mIsDone != null) {
            values.put("done", mIsDone);
        }

        if (mPriority != null) {
            values.put("priority", mPriority);
        }

        if (mDueTime != null) {
            values.put("due_date", mDueTime);
        }

        int updated = 0;

        // If none of done, priority or due time was set, nothing is written or pushed and the
        // count is 0.
        if (values.size() > 0) {
            ContentResolver resolver = getContext().getContentResolver();

            // Ids go in chunks of 999 so each statement binds at most 999 arguments, a common
            // SQLite limit. For example, 2,500 ids run as chunks of 999, 999 and 502.
            List<List<String>> partTodoIds = CollectionUtils.partition(mTodoIds, 999);
            for (List<String> partTodoId : partTodoIds) {
                StringBuilder whereSb = new StringBuilder();
                // For two ids this builds "object_id = ?  or object_id = ? ", one placeholder per
                // id in the chunk.
                for (int i = 0; i < partTodoId.size(); i++) {
                    if (whereSb.length() > 0) {
                        whereSb.append(" or ");
                    }
                    whereSb.append("object_id = ? ");
                }

                String where = whereSb.toString();
                String[] selectionArgs = partTodoId.toArray(new String[partTodoId.size()]);

                updated += resolver.update(TodoProvider.CONTENT_URI_TODOS, values, where, selectionArgs);

                // sync
                Cursor cursor = null;
                try {
                    // The rows are re-read after the update, so each push carries the full current
                    // fields, not just the ones changed here.
                    cursor = resolver.query(TodoProvider.CONTENT_URI_TODOS, null, where, selectionArgs, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String todoId = cursor.getString(cursor.getColumnIndex("object_id"));
                            int isDone = cursor.getInt(cursor.getColumnIndex("done"));
                            String title = cursor.getString(cursor.getColumnIndex("title"));
                            int priority = cursor.getInt(cursor.getColumnIndex("priority"));
                            long dueTime = cursor.getLong(cursor.getColumnIndex("due_date"));
                            long reminderOffset = cursor.getLong(cursor.getColumnIndex("reminder_offset"));
                            String noteId = cursor.getString(cursor.getColumnIndex("note_id"));
                            String comment = cursor.getString(cursor.getColumnIndex("comment"));
                            // The done and star flags are stored as integers, and 1 means true.
                            boolean star = cursor.getInt(cursor.getColumnIndex("star")) == 1;

                            syncUpdateTodo(todoId, title, dueTime, isDone == 1, priority, reminderOffset, noteId, comment, star);

                            Utils.updateTodoReminderNotification(getContext(), todoId, dueTime, reminderOffset);
                        }
                    }
                } finally {
                    IOUtils.closeSilently(cursor);
                }
            }
        }

        return new Result<>(updated);
    }

    private void syncUpdateTodo(String todoId, String title, long dueTime, boolean isDone, int priority, long reminderOffset, String noteId, String comment, boolean isStar) {
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.TODO_SET);
        bundle.putSerializable("source", todoId);
        SetTodoOperation.Data data = new SetTodoOperation.Data.Builder()
                .setTitle(title)
                .setDueTime(dueTime)
                .setDone(isDone)
                .setPriority(priority)
                .setReminderOffset(reminderOffset)
                .setNoteId(noteId)
                .setComment(comment)
                .setStar(isStar)
                .create();
        bundle.putString("data", mGson.toJson(data));
        intent.putExtras(bundle);

        ServiceHelper.startService(getContext(), intent);
    }

    /**
     * A new subtask is pushed with only its title, done flag and parent id.
     */
    private void syncCreateSubTask(String todoId, boolean isDone, String title, String parentTodoId) {
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.TODO_CREATE);
        bundle.putSerializable("source", todoId);
        CreateTodoOperation.Data data = new CreateTodoOperation.Data.Builder()
                .setTitle(title)
                .setDone(isDone)
                .setParentId(parentTodoId)
                .create();
        bundle.putString("data", mGson.toJson(data));
        intent.putExtras(bundle);

        ServiceHelper.startService(getContext(), intent);
    }

    private void syncUpdateSubTask(String todoId, boolean isDone, String title, String parentTodoId) {
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.TODO_SET);
        bundle.putSerializable("source", todoId);
        SetTodoOperation.Data data = new SetTodoOperation.Data.Builder()
                .setTitle(title)
                .setDone(isDone)
                .setParentId(parentTodoId)
                .create();
        bundle.putString("data", mGson.toJson(data));
        intent.putExtras(bundle);

        ServiceHelper.startService(getContext(), intent);
    }

    /**
     * Nothing is queued for an empty list. Otherwise one push covers all the remote ids, which is
     * why no single source id is given.
     */
    private void syncDeleteSubTasks(List<String> subTaskIds) {
        if (subTaskIds == null || subTaskIds.isEmpty()) {
            return;
        }

        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.TODO_DELETE);
        bundle.putSerializable("source", null);
        DeleteTodoOperation.Data data = new DeleteTodoOperation.Data.Builder()
                .setRemoteTodoIdList(subTaskIds)
                .create();
        bundle.putString("data", mGson.toJson(data));
        intent.putExtras(bundle);

        ServiceHelper.startService(getContext(), intent);
    }
}
