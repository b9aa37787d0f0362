package com.zalvono.dsnote.handlers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.zalvono.dsnote.App;
import com.zalvono.dsnote.callables.operations.CreateTodoOperation;
import com.zalvono.dsnote.callables.operations.DeleteTodoOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetTodoOperation;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class TodoHandler extends Handler {
    private static final String TAG = "TodoHandler";

    public static final String ACTION_UPDATE_TODO = "com.zalvono.dsnote.UPDATE_TODO";
    public static final String ACTION_UPDATE_TODOS = "com.zalvono.dsnote.UPDATE_TODOS";
    public static final String ACTION_DELETE_TODO = "com.zalvono.dsnote.DELETE_TODO";
    public static final String ACTION_DELETE_TODOS = "com.zalvono.dsnote.DELETE_TODOS";
    public static final String ACTION_DELETE_TODO_BY_NOTE = "com.zalvono.dsnote.DELETE_TODO_BY_NOTE";

    public static final int UPDATE = 1;
    public static final int UPDATES = 2;
    public static final int DELETE = 3;
    public static final int DELETE_BY_NOTE = 4;
    public static final int DELETES = 5;
    public static final int QUIT = 10;

    private final Context mContext;
    private final Gson mGson;

    /**
     * The looper decides which thread runs handleMessage and the pushes it starts; the public
     * methods do their provider writes on whatever thread calls them.
     */
    public TodoHandler(Looper looper) {
        super(looper);
        mContext = App.getContext();
        mGson = new Gson();
    }

    // Keep the most update push service message in queue.
    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        removeMessages(msg.what, msg.obj);
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper thread; each cast relies on the obj type listed with the message
        // codes.
        switch (msg.what) {
            case UPDATE:
                TodoDao todo = (TodoDao) msg.obj;
                new UpdateOp(todo).execute();
                break;
            case UPDATES:
                ArrayList<TodoDao> todos = (ArrayList<TodoDao>) msg.obj;
                new UpdateOp(todos).execute();
                break;
            case DELETE:
                String remoteTodoId = (String) msg.obj;
                new DeleteOp(remoteTodoId, null).execute();
                break;
            case DELETE_BY_NOTE:
                String noteId = (String) msg.obj;
                new DeleteOp(null, noteId).execute();
                break;
            case DELETES:
                ArrayList<String> remoteTodoIds = (ArrayList<String>) msg.obj;
                new DeleteOp(remoteTodoIds).execute();
                break;
            case QUIT:
                HandlerThread handlerThread = (HandlerThread) msg.obj;
                // Quitting is postponed while any updates or deletes are still queued.
                if (hasMessages(UPDATE) || hasMessages(DELETE) || hasMessages(UPDATES)
                        || hasMessages(DELETES) || hasMessages(DELETE_BY_NOTE)) {
                    // Delayed messages count as queued. For example, a DELETE sent with a 3000 ms
                    // delay pushes QUIT back in 5000 ms steps until it has run, and each retry
                    // also resets new_add through quitDelayed.
                    quitDelayed(handlerThread, 5000);
                } else {
                    handlerThread.quit();
                }
                break;
        }
    }

    public void updateTodo(TodoDao todoDao) {
        updateTodo(todoDao, false);
    }

    public void updateTodo(TodoDao todoDao, boolean isSubTask) {
        Message msg = Message.obtain();
        msg.what = UPDATE;
        msg.obj = todoDao;
        sendMessage(msg);

        ContentValues values = todoDao.toContentValues();
        String todoId = todoDao.getTodoId();
        mContext.getContentResolver().update(TodoProvider.CONTENT_URI_TODOS, values, "object_id = ?", new String[]{todoId});

        Intent intent = new Intent(ACTION_UPDATE_TODO);
        intent.putExtra("todo", todoDao);
        if (isSubTask) {
            intent.putExtra("isSubTask", true);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void updateTodo(ArrayList<TodoDao> todos) {
        // Batch update operation
        Message msg = Message.obtain();
        msg.what = UPDATES;
        msg.obj = todos;
        sendMessage(msg);

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (TodoDao todo : todos) {
            String todoId = todo.getTodoId();
            batch.add(ContentProviderOperation
                    .newUpdate(Uri.parse(TodoProvider.CONTENT_URI_TODOS + "/" + todoId))
                    .withValue("object_id", todo.getTodoId())
                    .withValue("title", todo.getTitle())
                    .withValue("due_date", todo.getDueTime())
                    .withValue("done", todo.isDone())
                    .withValue("priority", todo.getPriority())
                    .withValue("reminder_offset", todo.getReminderOffset())
                    .withValue("note_id", todo.getNoteId())
                    .withValue("star", todo.isStar())
                    .withValue("comment", todo.getComment())
                    .withValue("new_add", 0)
                    .build());
        }
        // Failures inside applyBatch are only logged, so the broadcast below is sent either way.
        applyBatch(batch);

        Intent intent = new Intent(ACTION_UPDATE_TODOS);
        intent.putExtra("todos", todos);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void deleteDelayed(String todoId, int delayMillis) {
        String remoteTodoId = Utils.getRemoteTodoId(mContext, todoId);
        // A null or empty remote id means no DELETE message at all, only the local removal below.
        if (!TextUtils.isEmpty(remoteTodoId)) {
            Message msg = Message.obtain();
            msg.what = DELETE;
            msg.obj = remoteTodoId;
            if (delayMillis < 0) {
                // A negative delay puts the DELETE ahead of every pending message; this call does
                // not pass through sendMessageAtTime, so no earlier DELETE is removed.
                sendMessageAtFrontOfQueue(msg);
            } else {
                sendMessageDelayed(msg, delayMillis);
            }
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation
                .newDelete(Uri.parse(TodoProvider.CONTENT_URI_TODOS + "/" + todoId))
                .build());
        batch.add(ContentProviderOperation
                .newDelete(Uri.parse(TodoProvider.CONTENT_URI_PARENT + "/" + todoId))
                .build());
        applyBatch(batch);

        Utils.cancelTodoReminderNotification(mContext, todoId);

        Intent intent = new Intent(ACTION_DELETE_TODO);
        intent.putExtra("todoId", todoId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Remote ids that are empty are skipped, but DELETES is still posted when none remain, and
     * DeleteOp then pushes nothing for the empty list; unlike the single form, a negative delay
     * has no front-of-queue case.
     */
    public void deleteDelayed(ArrayList<String> todoIds, int delayMillis) {
        ArrayList<String> remoteTodoIds = new ArrayList<>();
        for (String todoId : todoIds) {
            String remoteTodoId = Utils.getRemoteTodoId(mContext, todoId);
            if (!TextUtils.isEmpty(remoteTodoId)) {
                remoteTodoIds.add(remoteTodoId);
            }
        }

        Message msg = Message.obtain();
        msg.what = DELETES;
        msg.obj = remoteTodoIds;
        sendMessageDelayed(msg, delayMillis);

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Two deletes per id, as in the single form, with each reminder cancelled inside the loop
        // before the batch is applied.
        for (String todoId : todoIds) {
            batch.add(ContentProviderOperation
                    .newDelete(Uri.parse(TodoProvider.CONTENT_URI_TODOS + "/" + todoId))
                    .build());
            batch.add(ContentProviderOperation
                    .newDelete(Uri.parse(TodoProvider.CONTENT_URI_PARENT + "/" + todoId))
                    .build());
            Utils.cancelTodoReminderNotification(mContext, todoId);
        }
        applyBatch(batch);

        Intent intent = new Intent(ACTION_DELETE_TODOS);
        intent.putExtra("todoIds", todoIds);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void deleteByNoteDelayed(String noteId, int delayMillis) {
        Uri uri = Uri.parse(TodoProvider.CONTENT_URI_NOTE_TODOS + "/" + noteId);
        // The remote ids are read before the local rows are deleted, since they cannot be looked
        // up afterwards.
        Message msg = Message.obtain();
        msg.what = DELETES;
        msg.obj = getRemoteTodoIds(uri);
        sendMessageDelayed(msg, delayMillis);

        mContext.getContentResolver().delete(uri, null, null);

        Intent intent = new Intent(ACTION_DELETE_TODO_BY_NOTE);
        intent.putExtra("noteId", noteId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The non-empty remote ids of the todos under the given note-todos uri.
     */
    private ArrayList<String> getRemoteTodoIds(Uri uri) {
        ArrayList<String> remoteTodoIds = new ArrayList<>();
        Cursor c = null;
        try {
            // A null cursor yields an empty list, and the cursor is closed in finally even if
            // reading throws.
            c = mContext.getContentResolver().query(uri, new String[] {"remote_object_id"}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String remoteTodoId = c.getString(c.getColumnIndex("remote_object_id"));
                    if (!TextUtils.isEmpty(remoteTodoId)) {
                        remoteTodoIds.add(remoteTodoId);
                    }
                }
            }
        } finally {
            IOUtils.closeSilently(c);
        }
        return remoteTodoIds;
    }

    /**
     * Posts QUIT with the thread to stop; the new_add reset below runs right away on the caller's
     * thread, not when QUIT is handled. A later call for the same thread replaces this pending
     * QUIT through sendMessageAtTime.
     */
    public void quitDelayed(HandlerThread handlerThread, int delayMillis) {
        Message msg = Message.obtain();
        msg.what = QUIT;
        msg.obj = handlerThread;
        sendMessageDelayed(msg, delayMillis);

        // Clear all newAdd flag.
        ContentValues values = new ContentValues();
        values.put("new_add", 0);
        mContext.getContentResolver().update(TodoProvider.CONTENT_URI_TODOS, values, null, null);
    }

    /**
     * The batch goes to the provider registered under this authority, so every uri in it must
     * belong to that provider; both checked exceptions are logged and swallowed, so callers cannot
     * tell the write failed.
     */
    private void applyBatch(ArrayList<ContentProviderOperation> batch) {
        try {
            mContext.getContentResolver().applyBatch("com.zalvono.dsnote.tododb", batch);
        } catch (OperationApplicationException | RemoteException e) {
            Log.e(TAG, "applyBatch failed: ", e);
        }
    }

    private class DeleteOp {
        private List<String> mRemoteTodoIds;
        private String mNoteId;

        /**
         * A null or empty remote id leaves the list empty; DELETE_BY_NOTE relies on this, since
         * its ids come from the note instead.
         */
        public DeleteOp(String remoteTodoId, String noteId) {
            mRemoteTodoIds = new ArrayList<>();
            if (!TextUtils.isEmpty(remoteTodoId)) {
                mRemoteTodoIds.add(remoteTodoId);
            }
            mNoteId = noteId;
        }

        /**
         * The caller's list is kept as is and mNoteId stays null, so execute pushes exactly these
         * ids.
         */
        public DeleteOp(List<String> remoteTodoIds) {
            mRemoteTodoIds = new ArrayList<>();
            mRemoteTodoIds = remoteTodoIds;
        }

        public void execute() {
            // The remote ids are collected before the note's local rows are deleted, because the
            // query reads them from those rows.
            if (!TextUtils.isEmpty(mNoteId)) {
                ContentResolver resolver = mContext.getContentResolver();
                Uri uri = Uri.parse(TodoProvider.CONTENT_URI_NOTE_TODOS + "/" + mNoteId);
                mRemoteTodoIds.addAll(getRemoteTodoIds(uri));
                resolver.delete(uri, null, null);
            }
            syncTodoDelete(mRemoteTodoIds);
        }

        protected void syncTodoDelete(List<String> remoteTodoIds) {
            if (remoteTodoIds != null && !remoteTodoIds.isEmpty()) {
                Intent intent = new Intent(mContext, SyncService.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("action", SyncService.Action.PUSH);
                bundle.putSerializable("push", RequestEnum.TODO_DELETE);
                bundle.putSerializable("source", null);

                DeleteTodoOperation.Data data = new DeleteTodoOperation.Data.Builder()
                        .setRemoteTodoIdList(remoteTodoIds)
                        .create();
                bundle.putString("data", mGson.toJson(data));

                intent.putExtras(bundle);
                ServiceHelper.startService(mContext, intent);
            }
        }
    }

    private class UpdateOp {
        private List<TodoDao> mTodoDaos;

        public UpdateOp(TodoDao todoDao) {
            mTodoDaos = new ArrayList<>();
            mTodoDaos.add(todoDao);
        }

        /**
         * The given list is used directly rather than copied.
         */
        public UpdateOp(List<TodoDao> todoDaos) {
            mTodoDaos = new ArrayList<>();
            mTodoDaos = todoDaos;
        }

        public void execute() {
            for (TodoDao todo : mTodoDaos) {
                executeSingle(todo);
            }
        }

        private void executeSingle(TodoDao todoDao) {
            String todoId = todoDao.getTodoId();
            String title = todoDao.getTitle();
            long dueTime = todoDao.getDueTime();
            boolean done = todoDao.isDone();
            int priority = todoDao.getPriority();
            long reminderOffset = todoDao.getReminderOffset();
            String noteId = todoDao.getNoteId();
            boolean star = todoDao.isStar();
            String comment = todoDao.getComment();
            List<TodoDao> subTasks = todoDao.getSubTasks();

            syncUpdateTodo(todoId, title, dueTime, done, priority, reminderOffset, noteId, comment, star);
            updateSubTasks(subTasks, todoId);
            Utils.updateTodoReminderNotification(mContext, todoId, dueTime, reminderOffset);
        }

        private void syncUpdateTodo(String mTodoId, String title, long dueTime, boolean done, int priority,
                                    long reminderOffset, String noteId, String comment, boolean star) {
            Intent intent = new Intent(mContext, SyncService.class);
            Bundle bundle = new Bundle();

            bundle.putSerializable("action", SyncService.Action.PUSH);
            bundle.putSerializable("push", RequestEnum.TODO_SET);
            bundle.putSerializable("source", mTodoId);

            SetTodoOperation.Data data = new SetTodoOperation.Data.Builder()
                    .setTitle(title)
                    .setDueTime(dueTime)
                    .setDone(done)
                    .setPriority(priority)
                    .setReminderOffset(reminderOffset)
                    .setNoteId(noteId)
                    .setComment(comment)
                    .setStar(star)
                    .create();
            bundle.putString("data", mGson.toJson(data));

            intent.putExtras(bundle);
            ServiceHelper.startService(mContext, intent);
        }

        /**
         * Reconciles the stored child rows with the given sub-tasks. Example: stored children A
         * (remote rA) and B (rB), sub-tasks B and C. B is updated, C is inserted and A is deleted
         * locally; then C is pushed as a create, B as a set, and [rA] as one delete.
         */
        private void updateSubTasks(List<TodoDao> subTasks, String parentTodoId) {
            ContentResolver resolver = mContext.getContentResolver();
            Map<String, String> map = new HashMap<>();
            Cursor c = null;
            try {
                String[] projection = new String[] {
                        "object_id",
                        "remote_object_id"
                };
                String selection = "parent_id = ?";
                String[] selectionArgs = new String[] {parentTodoId};
                c = resolver.query(TodoProvider.CONTENT_URI_TODOS, projection, selection, selectionArgs, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        String todoId = c.getString(c.getColumnIndex("object_id"));
                        String remoteTodoId = c.getString(c.getColumnIndex("remote_object_id"));
                        // Maps each local id to its remote id; entries still in the map at the end
                        // are stored children that nothing in the list matched.
                        map.put(todoId, remoteTodoId);
                    }
                }
            } finally {
                IOUtils.closeSilently(c);
            }

            List<TodoDao> mSyncCreateList = new ArrayList<>();
            List<TodoDao> mSyncUpdateList = new ArrayList<>();

            // A null list matches nothing, so every stored child is deleted below.
            if (subTasks != null) {
                for (TodoDao subTask : subTasks) {
                    String todoId = subTask.getTodoId();

                    ContentValues values = new ContentValues();
                    values.put("done", subTask.isDone());
                    values.put("title", subTask.getTitle());
                    values.put("parent_id", parentTodoId);

                    // Removing the matched id keeps it out of the delete step; if the same id
                    // appears twice in subTasks, the second one is no longer in the map and is
                    // inserted.
                    if (map.containsKey(todoId)) { // if same todo id
                        resolver.update(Uri.parse(TodoProvider.CONTENT_URI_TODOS + "/" + todoId), values, null, null);
                        map.remove(todoId);
                        mSyncUpdateList.add(subTask);
                    } else {
                        // New rows get the sub-task's own id as object_id, with only done, title
                        // and parent set.
                        values.put("object_id", todoId);
                        resolver.insert(TodoProvider.CONTENT_URI_TODOS, values);
                        mSyncCreateList.add(subTask);
                    }
                }
            }

            // Children left in the map are no longer in the list; they are removed locally, and
            // their remote ids go into one delete push.
            for (String todoId : map.keySet()) {
                String uri = TodoProvider.CONTENT_URI_TODOS + "/" + todoId;
                resolver.delete(Uri.parse(uri), null, null);
            }
            List<String> mSyncDeleteList = new ArrayList<>(map.values());

            // Pushes go out as creates, then updates, then deletes, with one intent per created or
            // updated sub-task.
            for (TodoDao subTask : mSyncCreateList) {
                syncCreateSubTask(subTask.getTodoId(), subTask.isDone(), subTask.getTitle(), parentTodoId);
            }

            for (TodoDao subTask : mSyncUpdateList) {
                syncUpdateSubTask(subTask.getTodoId(), subTask.isDone(), subTask.getTitle(), parentTodoId);
            }

            syncDeleteSubTasks(mSyncDeleteList);
        }

        /**
         * Create push for one sub-task: its local id as source, and title, done and parent id as
         * data.
         */
        private void syncCreateSubTask(String todoId, boolean done, String title, String parentId) {
            Intent intent = new Intent(mContext, SyncService.class);
            Bundle bundle = new Bundle();

            bundle.putSerializable("action", SyncService.Action.PUSH);
            bundle.putSerializable("push", RequestEnum.TODO_CREATE);
            bundle.putSerializable("source", todoId);

            CreateTodoOperation.Data data = new CreateTodoOperation.Data.Builder()
                    .setTitle(title)
                    .setDone(done)
                    .setParentId(parentId)
                    .create();
            bundle.putString("data", mGson.toJson(data));

            intent.putExtras(bundle);
            ServiceHelper.startService(mContext, intent);
        }

        private void syncUpdateSubTask(String todoId, boolean done, String title, String parentId) {
            Intent intent = new Intent(mContext, SyncService.class);
            Bundle bundle = new Bundle();

            bundle.putSerializable("action", SyncService.Action.PUSH);
            bundle.putSerializable("push", RequestEnum.TODO_SET);
            bundle.putSerializable("source", todoId);

            SetTodoOperation.Data data = new SetTodoOperation.Data.Builder()
                    .setTitle(title)
                    .setDone(done)
                    .setParentId(parentId)
                    .create();
            bundle.putString("data", mGson.toJson(data));

            intent.putExtras(bundle);
            ServiceHelper.startService(mContext, intent);
        }

        private void syncDeleteSubTasks(List<String> remoteTodoIds) {
            if (remoteTodoIds == null || remoteTodoIds.isEmpty()) {
                return;
            }

            Intent intent = new Intent(mContext, SyncService.class);
            Bundle bundle = new Bundle();

            bundle.putSerializable("action", SyncService.Action.PUSH);
            bundle.putSerializable("push", RequestEnum.TODO_DELETE);
            bundle.putSerializable("source", null);

            DeleteTodoOperation.Data data = new DeleteTodoOperation.Data.Builder()
                    .setRemoteTodoIdList(remoteTodoIds)
                    .create();
            bundle.putString("data", mGson.toJson(data));

            intent.putExtras(bundle);
            ServiceHelper.startService(mContext, intent);
        }
    }
}
