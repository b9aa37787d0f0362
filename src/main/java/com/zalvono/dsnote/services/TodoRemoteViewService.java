package com.zalvono.dsnote.services;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.receivers.TodoAppWidgetProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

import java.util.ArrayList;
import java.util.List;

public class TodoRemoteViewService extends RemoteViewsService {

    private static final String TAG = TodoRemoteViewService.class.getSimpleName();

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each factory gets the application context rather than the service, so the context it
        // holds outlives any single service instance.
        return new TodoRemoteViewsFactory(getApplicationContext(), intent);
    }

    private static class TodoRemoteViewsFactory implements RemoteViewsFactory {

        private static final int TYPE_ITEM = 5;

        private final Context mContext;

        private final Resources mResources;

        private final List<TodoDao> mTodos;

        public TodoRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            mTodos = new ArrayList<>();
            intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            mResources = context.getResources();
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // Clearing the binder calling identity makes the content provider queries below run as
            // this app's own process instead of the widget host that triggered the refresh;
            // restoreCallingIdentity at the end puts the host identity back.
            final long identityToken = Binder.clearCallingIdentity();

            final List<Pair<TodoDao, List<TodoDao>>> todoList = fetchTodoList();
            // The list is cleared before refilling, so a refresh that finds no groups leaves the
            // widget empty rather than showing stale rows.
            mTodos.clear();
            for (Pair<TodoDao, List<TodoDao>> pair : todoList) {
                TodoDao todoHd = pair.first;
                List<TodoDao> groupTodos = pair.second;
                mTodos.add(todoHd);
                mTodos.addAll(groupTodos);
            }

            Binder.restoreCallingIdentity(identityToken);
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            return mTodos.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // A position at or past the current size returns null, which covers a host asking for
            // a row after a refresh shrank the list.
            if (mTodos == null || mTodos.size() <= position) {
                return null;
            }

            TodoDao todo = mTodos.get(position);
            RemoteViews row;
            if (todo.getType() != TYPE_ITEM) {
                row = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_item_todo_hd);
                row.setTextViewText(R.id.head_title, todo.getTitle());
            } else {
                row = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_item_todo);

                row.setTextViewText(R.id.title, todo.getTitle());

                row.setImageViewResource(R.id.done, todo.isDone() ?
                        R.drawable.bt_todo_done : R.drawable.bt_todo_doing);

                // Priorities other than the three known constants, including an unset one, fall
                // through to the "none" background.
                switch (todo.getPriority()) {
                    case Common.TODO_PRIORITY_HIGH:
                        row.setImageViewResource(R.id.priority, R.drawable.todo_priority_high_bg);
                        break;

                    case Common.TODO_PRIORITY_MEDIUM:
                        row.setImageViewResource(R.id.priority, R.drawable.todo_priority_medium_bg);
                        break;

                    case Common.TODO_PRIORITY_LOW:
                        row.setImageViewResource(R.id.priority, R.drawable.todo_priority_low_bg);
                        break;

                    default:
                        row.setImageViewResource(R.id.priority, R.drawable.todo_priority_none_bg);
                }

                // ========== due date =============
                long dueTime = todo.getDueTime();
                if (dueTime == Common.TODO_NO_DUE_TIME) {
                    row.setViewVisibility(R.id.due_time, View.GONE);
                } else {
                    row.setViewVisibility(R.id.due_time, View.VISIBLE);
                    String text = Utils.getReadableTime(mContext, dueTime);
                    row.setTextViewText(R.id.due_time, text);
                    if (dueTime < Utils.getTodayTime() && !todo.isDone()) {
                        row.setTextColor(R.id.due_time, mResources.getColor(R.color.sync_unsuccessful_red));
                    } else {
                        row.setTextColor(R.id.due_time, mResources.getColor(R.color.todo_due_date_blue));
                    }
                }

                // Only the presence of a reminder is shown, as an icon; the offset value itself is
                // not displayed.
                if (todo.getReminderOffset() == Common.TODO_NO_REMINDER_OFFSET) {
                    row.setViewVisibility(R.id.reminder, View.GONE);
                } else {
                    row.setViewVisibility(R.id.reminder, View.VISIBLE);
                }

                String noteId = todo.getNoteId();
                row.setViewVisibility(R.id.note, TextUtils.isEmpty(noteId) ? View.GONE : View.VISIBLE);

                // Comment, star and sub-task indicators are shown only when the server reports
                // version 2 of this API; otherwise all three are hidden so older servers never
                // show controls they cannot act on.
                if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo", 2)) {
                    String comment = todo.getComment();
                    row.setViewVisibility(R.id.comment, TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);

                    row.setImageViewResource(R.id.star, todo.isStar() ? R.drawable.bt_star : R.drawable.bt_unstar);

                    List<TodoDao> subTasks = todo.getSubTasks();
                    // A null sub-task list, which getSubTasks returns when its query yields no
                    // cursor, is treated the same as an empty one.
                    row.setViewVisibility(R.id.sub_tasks, subTasks == null || subTasks.isEmpty() ? View.GONE : View.VISIBLE);
                } else {
                    row.setViewVisibility(R.id.comment, View.GONE);
                    row.setViewVisibility(R.id.star, View.GONE);
                    row.setViewVisibility(R.id.sub_tasks, View.GONE);
                }

                // Fill-in intents are merged by the host into the pending-intent template the
                // widget provider registered for the list, so only the action and extras differ
                // per row.
                Intent fillViewIntent = new Intent(mContext, MainActivity.class);
                fillViewIntent.setAction("com.zalvono.dsnote.action.TODO_SELECTED");
                fillViewIntent.putExtra("todoId", todo.getTodoId());
                row.setOnClickFillInIntent(R.id.root, fillViewIntent);

                final Intent doneIntent = new Intent(mContext, TodoAppWidgetProvider.class);
                doneIntent.setAction("com.zalvono.dsnote.action.TODO_TOGGLED");
                doneIntent.putExtra("todoId", todo.getTodoId());
                doneIntent.putExtra("checked", !todo.isDone());
                row.setOnClickFillInIntent(R.id.done, doneIntent);

                final Intent starIntent = new Intent(mContext, TodoAppWidgetProvider.class);
                starIntent.setAction("com.zalvono.dsnote.action.TODO_STAR_TOGGLED");
                starIntent.putExtra("todoId", todo.getTodoId());
                // Same pattern as the done toggle: "star" holds the requested new star state.
                starIntent.putExtra("star", !todo.isStar());
                row.setOnClickFillInIntent(R.id.star, starIntent);
            }


            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host use its default loading view while rows are
            // built.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Looks up the notebook a linked note belongs to by reading the note's parent_id. Returns
         * null when the note id is null or empty, when the query returns no cursor, or when no
         * note matches.
         */
        private String getNotebookId(String noteId) {
            if (!TextUtils.isEmpty(noteId)) {
                Cursor cursor = null;
                try {
                    cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, new String[]{"parent_id"},
                            "object_id = ? ", new String[]{noteId}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndex("parent_id"));
                    }
                } finally {
                    // The cursor is closed on every path, including the early return inside the
                    // try block.
                    IOUtils.closeSilently(cursor);
                }
            }
            return null;
        }

        private List<TodoDao> getSubTasks(String todoId) {
            Cursor cursor = null;
            Uri uri = Uri.parse(TodoProvider.CONTENT_URI_PARENT + "/" + todoId);
            try {
                cursor = mContext.getContentResolver().query(uri,
                        new String[]{"object_id", "title", "done"},
                        null, null, null);
                if (cursor == null) {
                    return null;
                }
                List<TodoDao> todoDaos = new ArrayList<>();
                while (cursor.moveToNext()) {
                    TodoDao.Builder builder = new TodoDao.Builder();
                    String todoId2 = cursor.getString(cursor.getColumnIndex("object_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    int done = cursor.getInt(cursor.getColumnIndex("done"));
                    // The done column is stored as an integer; only 1 counts as done.
                    builder.setTodoId(todoId2).setTitle(title).setDone(done == 1);
                    todoDaos.add(builder.build());
                }
                return todoDaos;
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }

        private List<Pair<TodoDao, List<TodoDao>>> fetchTodoList() {
            List<Pair<TodoDao, List<TodoDao>>> todoList = new ArrayList<>();
            if (PassCodeSettings.getPassCodeEnable()) {
                return todoList;
            }

            List<TodoDao> overdueTodos = new ArrayList<>();
            List<TodoDao> todayTodos = new ArrayList<>();
            List<TodoDao> tomorrowTodos = new ArrayList<>();
            List<TodoDao> next7DaysTodos = new ArrayList<>();
            List<TodoDao> next30DaysTodos = new ArrayList<>();
            List<TodoDao> over30DaysTodos = new ArrayList<>();
            List<TodoDao> noDueDateTodos = new ArrayList<>();
            List<TodoDao> doneTodos = new ArrayList<>();

            long todayTime = Utils.getTodayTime();
            long tomorrowTime = Utils.getTomorrowTime();
            long dayAfterTomorrowTime = Utils.getDayAfterTomorrowTime();
            long next7DayTime = Utils.getNext7DayTime();
            long next30DayTime = Utils.getNext30DayTime();

            final ContentResolver resolver = mContext.getContentResolver();

            String selection = "parent_id is null or parent_id = ''";

            String orderBy =
                    " case  when new_add = 1 then 0  when due_date != -1 then 1  when star = 1 then 2  else 3  end, due_date asc,  rowid desc";

            Cursor cursor = null;
            try {
                cursor = resolver.query(TodoProvider.CONTENT_URI_TODOS, null, selection, null, orderBy);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String todoId = cursor.getString(cursor.getColumnIndex("object_id"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        long dueTime = cursor.getLong(cursor.getColumnIndex("due_date"));
                        int done = cursor.getInt(cursor.getColumnIndex("done"));
                        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
                        long remindOffset = cursor.getLong(cursor.getColumnIndex("reminder_offset"));
                        String noteId = cursor.getString(cursor.getColumnIndex("note_id"));
                        String comment = cursor.getString(cursor.getColumnIndex("comment"));
                        int star = cursor.getInt(cursor.getColumnIndex("star"));

                        TodoDao.Builder builder = new TodoDao.Builder();
                        builder.setTodoId(todoId)
                                .setTitle(title)
                                .setDueTime(dueTime)
                                .setDone(done == 1)
                                .setPriority(priority)
                                .setReminderOffset(remindOffset)
                                .setNoteId(noteId)
                                .setNotebookId(getNotebookId(noteId))
                                .setComment(comment)
                                .setStar(star == 1)
                                .setSubTasks(getSubTasks(todoId));

                        TodoDao todoDao = builder.build();
                        if (done == 1) {
                            doneTodos.add(todoDao);
                        } else {
                            // A negative due time means no due date, so it is checked before the
                            // overdue test, which would otherwise catch it.
                            if (dueTime < 0) {
                                noDueDateTodos.add(todoDao);
                            } else if (dueTime < todayTime) {
                                overdueTodos.add(todoDao);
                            } else if (dueTime >= todayTime && dueTime < tomorrowTime) {
                                todayTodos.add(todoDao);
                            } else if (dueTime >= tomorrowTime && dueTime < dayAfterTomorrowTime) {
                                tomorrowTodos.add(todoDao);
                            } else if (dueTime >= dayAfterTomorrowTime && dueTime < next7DayTime) {
                                next7DaysTodos.add(todoDao);
                            } else if (dueTime >= next7DayTime && dueTime < next30DayTime) {
                                next30DaysTodos.add(todoDao);
                            } else {
                                // Anything at or beyond next30DayTime falls through to this final
                                // group.
                                over30DaysTodos.add(todoDao);
                            }
                        }
                    }
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }

            // Each non-empty group gets a header item followed by its todos
            if (overdueTodos.size() > 0) {
                String header = mContext.getString(R.string.overdue);
                todoList.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(header), overdueTodos));
            }
            if (todayTodos.size() > 0) {
                String header = mContext.getString(R.string.today);
                todoList.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(header), todayTodos));
            }
            if (tomorrowTodos.size() > 0) {
                String header = mContext.getString(R.string.tomorrow);
                todoList.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(header), tomorrowTodos));
            }
            if (next7DaysTodos.size() > 0) {
                String header = mContext.getString(R.string.next_7_days);
                todoList.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(header), next7DaysTodos));
            }
            if (next30DaysTodos.size() > 0) {
                String header = mContext.getString(R.string.next_30_days);
                todoList.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(header), next30DaysTodos));
            }
            if (over30DaysTodos.size() > 0) {
                String header = mContext.getString(R.string.over_30_days);
                todoList.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(header), over30DaysTodos));
            }
            if (noDueDateTodos.size() > 0) {
                String header = mContext.getString(R.string.no_due_date);
                todoList.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(header), noDueDateTodos));
            }
            if (doneTodos.size() > 0) {
                String header = mContext.getString(R.string.done);
                todoList.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(header), doneTodos));
            }

            return todoList;
        }
    }
}
