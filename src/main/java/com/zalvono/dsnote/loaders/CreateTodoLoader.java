package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.callables.operations.CreateTodoOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CreateTodoLoader extends AsyncTaskLoader<Result<Uri>> {

    /**
     * Null until a setter runs. A null list fails the load; an empty list inserts nothing and
     * yields a Result with a null Uri.
     */
    private List<TodoDao> mTodos;

    public CreateTodoLoader(@NonNull Context context) {
        super(context);
    }

    /**
     * Appends, creating the list on first use; after setTodos it appends to the list that was
     * passed in.
     */
    public CreateTodoLoader setTodo(TodoDao todo) {
        if (mTodos == null) {
            mTodos = new ArrayList<>();
        }
        mTodos.add(todo);
        return this;
    }

    public CreateTodoLoader setTodos(List<TodoDao> todos) {
        mTodos = todos;
        return this;
    }

    @Nullable
    @Override
    public Result<Uri> loadInBackground() {

        if (mTodos == null) {
            return new Result<>(new Exception("empty todos"));
        }

        Uri uri = null;
        for (TodoDao todo : mTodos) {
            String objectId = todo.getTodoId();
            String title = todo.getTitle();
            long dueTime = todo.getDueTime();
            boolean done = todo.isDone();
            int priority = todo.getPriority();
            long reminderOffset = todo.getReminderOffset();
            String noteId = todo.getNoteId();
            boolean newAdd = todo.isNewAdd();

            if (TextUtils.isEmpty(title)) {
                return new Result<>(new Exception("empty title"));
            }

            if (dueTime == Common.TODO_NO_DUE_TIME) {
                final SharedPreferences sp =
                        PreferenceManager.getDefaultSharedPreferences(getContext());
                final String defaultDueOption =
                        sp.getString("todo_default_due_date", "off");
                final Calendar now = Calendar.getInstance();
                switch (defaultDueOption) {
                    case "off":
                        dueTime = Common.TODO_NO_DUE_TIME;
                        break;
                    case "today":
                        dueTime = new GregorianCalendar(
                                now.get(Calendar.YEAR),
                                now.get(Calendar.MONTH),
                                now.get(Calendar.DAY_OF_MONTH),
                                18, 0).getTimeInMillis() / 1000;
                        break;
                    case "tomorrow":
                        // Adding to DAY_OF_YEAR carries into month and year, so the last day of a
                        // month becomes the first day of the next month before the 18:00 calendar
                        // is built.
                        now.add(Calendar.DAY_OF_YEAR, 1);
                        dueTime = new GregorianCalendar(
                                now.get(Calendar.YEAR),
                                now.get(Calendar.MONTH),
                                now.get(Calendar.DAY_OF_MONTH),
                                18, 0).getTimeInMillis() / 1000;
                        break;
                    case "seven_days_later":
                        now.add(Calendar.DAY_OF_YEAR, 7);
                        dueTime = new GregorianCalendar(
                                now.get(Calendar.YEAR),
                                now.get(Calendar.MONTH),
                                now.get(Calendar.DAY_OF_MONTH),
                                18, 0).getTimeInMillis() / 1000;
                        break;
                    case "forteen_days_later":
                        now.add(Calendar.DAY_OF_YEAR, 14);
                        dueTime = new GregorianCalendar(
                                now.get(Calendar.YEAR),
                                now.get(Calendar.MONTH),
                                now.get(Calendar.DAY_OF_MONTH),
                                18, 0).getTimeInMillis() / 1000;
                        break;
                }
            }

            ContentValues cv = new ContentValues();
            cv.put("object_id", objectId);
            cv.put("title", title);
            cv.put("due_date", dueTime);
            cv.put("done", done);
            cv.put("priority", priority);
            cv.put("reminder_offset", reminderOffset);
            // A null or empty note id leaves note_id unset and changes no note.
            if (!TextUtils.isEmpty(noteId)) {
                cv.put("note_id", noteId);
                ContentValues cv2 = new ContentValues();
                // Marks the linked note as not empty; CreateNoteLoader inserts notes with empty
                // set to 1.
                cv2.put("empty", 0);
                getContext().getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv2,
                        "object_id = ?", new String[]{noteId});
            }
            cv.put("new_add", newAdd);

            uri = getContext().getContentResolver().insert(TodoProvider.CONTENT_URI_TODOS, cv);

            //sync
            syncCreateTodo(objectId, title, dueTime, done, priority, reminderOffset, noteId);
            //add reminder alarm
            Utils.updateTodoReminderNotification(getContext(), objectId, dueTime, reminderOffset);
        }
        return new Result<>(uri);
    }

    private void syncCreateTodo(@NonNull String objId,
                                @Nullable String title,
                                long dueTime,
                                boolean done,
                                int priority,
                                long reminderOffset,
                                @Nullable String noteId) {
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.TODO_CREATE);
        bundle.putSerializable("source", objId);
        CreateTodoOperation.Data data = new CreateTodoOperation.Data.Builder()
                .setTitle(title)
                .setDueTime(dueTime)
                .setDone(done)
                .setPriority(priority)
                .setReminderOffset(reminderOffset)
                .setNoteId(noteId)
                .create();
        bundle.putString("data", new Gson().toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);
    }
}
