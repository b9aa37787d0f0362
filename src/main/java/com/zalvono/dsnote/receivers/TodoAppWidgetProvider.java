package com.zalvono.dsnote.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetTodoOperation;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.services.TodoRemoteViewService;
import com.zalvono.dsnote.utils.DBChecker;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

public class TodoAppWidgetProvider extends BasicAppWidgetProvider {
    private static final String TAG = TodoAppWidgetProvider.class.getSimpleName();

    public static final String ACTION_APPWIDGET_UPDATE = "com.zalvono.dsnote.action.TODO_APPWIDGET_UPDATE";
    /**
     * ACTION_TODO_SELECTED is also reused as the action of the activity intent built in
     * launchAppInToDoList.
     */
    public static final String ACTION_TODO_SELECTED = "com.zalvono.dsnote.action.TODO_SELECTED";
    public static final String ACTION_TODO_TOGGLED = "com.zalvono.dsnote.action.TODO_TOGGLED";
    public static final String ACTION_TODO_STAR_TOGGLED = "com.zalvono.dsnote.action.TODO_STAR_TOGGLED";

    /**
     * Static because receiver instances may be created per broadcast, so toggles from separate
     * broadcasts share one queue and run one at a time, in order.
     */
    private static HandlerThread sWorkerThread;
    private static Handler sWorkerQueue;

    /**
     * Per-instance serializer captured by the posted toggle task to encode SetTodoOperation.Data.
     */
    private final Gson mGson;

    private static TodoProviderObserver sDataObserver;

    /**
     * Starts the shared worker thread that toggles and the content observer run on.
     */
    public TodoAppWidgetProvider() {
        // Same lazy, once-per-process thread start as the notebook widget, guarded by
        // double-checked locking on the class.
        if (sWorkerThread == null) {
            synchronized (TodoAppWidgetProvider.class) {
                if (sWorkerThread == null) {
                    sWorkerThread = new HandlerThread("TodoAppWidgetProvider-worker");
                    sWorkerThread.start();
                    sWorkerQueue = new Handler(sWorkerThread.getLooper());
                }
            }
        }

        mGson = new Gson();
    }

    @Override
    public void onEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();

        if (sDataObserver == null) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, TodoAppWidgetProvider.class);
            sDataObserver = new TodoProviderObserver(mgr, cn, sWorkerQueue);

            resolver.registerContentObserver(TodoProvider.CONTENT_URI_TODOS, true, sDataObserver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case ACTION_APPWIDGET_UPDATE: {
                    final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    final ComponentName cn
                            = new ComponentName(context, TodoAppWidgetProvider.class);
                    final int[] appWidgetIds = mgr.getAppWidgetIds(cn);

                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.todo_list);

                        onUpdate(context, mgr, appWidgetIds);
                    }
                    break;
                }

                case ACTION_TODO_TOGGLED:
                case ACTION_TODO_STAR_TOGGLED: {
                    if (GDPRHelper.getAgreementInfo(context).isAgreed() && DBChecker.checkDB(context)) {
                        handleToggleIntent(context, intent, action);
                    } else {
                        launchAppInToDoList(context, intent);
                    }
                    break;
                }

                case ACTION_TODO_SELECTED: {
                    launchAppInToDoList(context, intent);
                    break;
                }
            }
        }

        super.onReceive(context, intent);
    }

    private void launchAppInToDoList(Context context, Intent intent) {
        final Intent launchAppIntent = new Intent(context, MainActivity.class);
        launchAppIntent.setAction(ACTION_TODO_SELECTED);
        launchAppIntent.putExtra("todoId", intent.getStringExtra("todoId"));
        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchAppIntent.putExtra("action", 107);

        context.startActivity(launchAppIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (final int widgetId : appWidgetIds) {
            Log.i(TAG, "update todo widget, appWidgetId: " + widgetId);
            final Intent todoListViewIntent = new Intent(context, TodoRemoteViewService.class);
            todoListViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The intent's own URI becomes its data so that each widget gets a distinct adapter
            // intent even though only the extra differs.
            todoListViewIntent.setData(Uri.parse(todoListViewIntent.toUri(Intent.URI_INTENT_SCHEME)));

            final RemoteViews remoteViews =
                    new RemoteViews(context.getPackageName(), R.layout.appwidget_todo);
            remoteViews.setRemoteAdapter(R.id.todo_list, todoListViewIntent);
            if (PassCodeSettings.getPassCodeEnable()) {
                remoteViews.setViewVisibility(R.id.empty, View.GONE);
                remoteViews.setViewVisibility(R.id.empty_passcode_enabled, View.VISIBLE);
                remoteViews.setEmptyView(R.id.todo_list, R.id.empty_passcode_enabled);
            } else {
                remoteViews.setViewVisibility(R.id.empty, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.empty_passcode_enabled, View.GONE);
                remoteViews.setEmptyView(R.id.todo_list, R.id.empty);
            }

            // The template targets this receiver and has no action of its own, so onReceive acts
            // on an item tap only when the item's fill-in intent supplies one.
            final Intent updateIntent = new Intent(context, TodoAppWidgetProvider.class);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // FLAG_MUTABLE lets fill-in intents merge into the template.
            final PendingIntent updatePendingIntent = PendingIntent.getBroadcast(
                    context,
                    REQUEST_LAUNCH,
                    updateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE
            );
            remoteViews.setPendingIntentTemplate(R.id.todo_list, updatePendingIntent);

            updateShortcutView(context, remoteViews);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void handleToggleIntent(final Context context, final Intent intent, final String action) {
        // Each flag defaults to false when missing; only the one that matches the action is
        // written to the provider.
        final String todoId = intent.getStringExtra("todoId");
        final boolean isDone = intent.getBooleanExtra("checked", false);
        final boolean isStar = intent.getBooleanExtra("star", false);

        // Drop a pending toggle of the same todo and field before queueing this one
        final Object token = (todoId + "|" + action).intern();
        sWorkerQueue.removeCallbacksAndMessages(token);
        // Scheduled for the current uptime, so it runs as soon as the worker is free; only tasks
        // still waiting in the queue can be dropped.
        sWorkerQueue.postAtTime(() -> {
            final ContentValues values = new ContentValues();
            switch (action) {
                case ACTION_TODO_TOGGLED: {
                    values.put("done", isDone);
                    break;
                }
                case ACTION_TODO_STAR_TOGGLED: {
                    values.put("star", isStar);
                    break;
                }
            }

            final ContentResolver resolver = context.getContentResolver();
            // The observer is detached during the write so the provider's change notification for
            // it does not reach the observer; the list is refreshed explicitly below instead.
            if (sDataObserver != null) {
                resolver.unregisterContentObserver(sDataObserver);
            }

            final Uri uri = Uri.parse(TodoProvider.CONTENT_URI_TODOS + "/" + todoId);
            resolver.update(uri, values, null, null);

            // Creates the observer if onEnabled never ran in this process, so from here on it is
            // registered.
            if (sDataObserver == null) {
                final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                final ComponentName cn = new ComponentName(context, TodoAppWidgetProvider.class);
                sDataObserver = new TodoProviderObserver(mgr, cn, sWorkerQueue);
            }
            resolver.registerContentObserver(
                    TodoProvider.CONTENT_URI_TODOS, true, sDataObserver);

            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, TodoAppWidgetProvider.class);
            // A single refresh that stands in for the suppressed observer callback.
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.todo_list);

            Cursor cursor = null;
            try {
                // Re-reads the row after the write so the push carries every field, not only the
                // toggled one.
                cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // done and star are stored as integers, and only the value 1 is read as true
                    // below.
                    final int done = cursor.getInt(cursor.getColumnIndex("done"));
                    final long dueTime = cursor.getLong(cursor.getColumnIndex("due_date"));
                    final int priority = cursor.getInt(cursor.getColumnIndex("priority"));
                    final long reminderOffset = cursor.getLong(cursor.getColumnIndex("reminder_offset"));
                    final String noteId = cursor.getString(cursor.getColumnIndex("note_id"));
                    final int star = cursor.getInt(cursor.getColumnIndex("star"));

                    final Intent serviceIntent = new Intent(context, SyncService.class);
                    final Bundle serviceBundle = new Bundle();
                    serviceBundle.putSerializable("action", SyncService.Action.PUSH);
                    serviceBundle.putSerializable("push", RequestEnum.TODO_SET);
                    serviceBundle.putSerializable("source", todoId);

                    SetTodoOperation.Data.Builder builder = new SetTodoOperation.Data.Builder()
                            .setDueTime(dueTime)
                            .setPriority(priority)
                            .setReminderOffset(reminderOffset)
                            .setNoteId(noteId);

                    // The toggled field comes from the intent and the other field from the row.
                    // For example, a star toggle with star=true on a row whose done is 1 pushes
                    // done=true and star=true.
                    switch (action) {
                        case ACTION_TODO_TOGGLED: {
                            builder.setDone(isDone)
                                    .setStar(star == 1);
                            break;
                        }
                        case ACTION_TODO_STAR_TOGGLED: {
                            builder.setDone(done == 1)
                                    .setStar(isStar);
                            break;
                        }
                    }

                    SetTodoOperation.Data data = builder.create();
                    serviceBundle.putString("data", mGson.toJson(data));
                    serviceIntent.putExtras(serviceBundle);
                    // Reached only when the row was found; a null cursor or a missing row sends no
                    // push.
                    ServiceHelper.startService(context, serviceIntent);
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }, token, SystemClock.uptimeMillis());
    }

    /**
     * ContentObserver of {@link TodoProvider}.
     */
    private static class TodoProviderObserver extends ContentObserver {
        private final AppWidgetManager mAppWidgetManager;
        private final ComponentName mComponentName;

        public TodoProviderObserver(final AppWidgetManager mgr,
                                    final ComponentName cn,
                                    final Handler h) {
            super(h);
            mAppWidgetManager = mgr;
            mComponentName = cn;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The data has changed, so notify the widget that the collection view needs to be updated.
            mAppWidgetManager.notifyAppWidgetViewDataChanged(
                    mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.todo_list);
        }
    }
}
