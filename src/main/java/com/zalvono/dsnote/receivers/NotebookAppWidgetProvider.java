/*
 * Drives the notebook widget, where each widget instance lists the notes of one chosen notebook.
 * The mapping from widget id to notebook is kept in a private SharedPreferences file. onUpdate
 * reads that mapping, and updateAppWidget rebuilds the RemoteViews: it binds the list to
 * NoteRemoteViewService, picks the empty view by passcode state and adds the base class shortcuts.
 * A static content observer, created in onEnabled and run on a shared worker thread, tells the
 * host to reload the list whenever note data changes. The custom update broadcast does the same
 * and also re-renders every widget.
 */
package com.zalvono.dsnote.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.NoteRemoteViewService;
import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

public class NotebookAppWidgetProvider extends BasicAppWidgetProvider {
    private static final String TAG = NotebookAppWidgetProvider.class.getSimpleName();

    /**
     * Preference file whose keys are widget ids as decimal strings and whose values are notebook
     * ids.
     */
    public static final String PREFS_NAME = "com.zalvono.dsnote.receivers.NotebookAppWidgetProvider";

    public static final String ACTION_APPWIDGET_UPDATE = "com.zalvono.dsnote.aciton.NOTEBOOK_APPWIDGET_UPDATE";
    public static final String ACTION_ITEM_SELECTED = "com.zalvono.dsnote.action.NOTEBOOK_ITEM_SELECTED";

    /**
     * Static because the framework may create a new receiver instance for each broadcast, so the
     * thread and its handler are shared by all instances for the life of the process.
     */
    private static HandlerThread sWorkerThread;
    private static Handler sWorkerQueue;

    /**
     * Held statically so that a later onEnabled in the same process does not register a second
     * observer.
     */
    private static NotesProviderObserver sDataObserver;

    /**
     * Starts the shared worker thread that the content observer runs on.
     */
    public NotebookAppWidgetProvider() {
        // Double-checked so that concurrent constructions start only one thread; once the thread
        // exists, the outer check skips the lock.
        if (sWorkerThread == null) {
            synchronized (NotebookAppWidgetProvider.class) {
                if (sWorkerThread == null) {
                    sWorkerThread = new HandlerThread("NotesAppWidgetProvider-worker");
                    sWorkerThread.start();
                    sWorkerQueue = new Handler(sWorkerThread.getLooper());
                }
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();

        if (sDataObserver == null) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, NotebookAppWidgetProvider.class);
            // Passing the worker handler makes onChange run on the worker thread rather than the
            // main thread.
            sDataObserver = new NotesProviderObserver(mgr, cn, sWorkerQueue);

            // With notifyForDescendants true, changes to single-note URIs beneath the notes URI
            // also reach the observer.
            resolver.registerContentObserver(NoteProvider.CONTENT_URI_NOTES, true, sDataObserver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Every broadcast, including the standard widget ones, still goes to super.onReceive,
        // which dispatches onUpdate, onEnabled and the other callbacks.
        if (!TextUtils.isEmpty(action)) {
            if (ACTION_APPWIDGET_UPDATE.equals(action)) {
                final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                final ComponentName cn
                        = new ComponentName(context, NotebookAppWidgetProvider.class);
                final int[] appWidgetIds = mgr.getAppWidgetIds(cn);

                // With no widget of this class placed, the id array is empty and nothing is
                // refreshed.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    // Marks the list data stale so the service's factory reloads it, then
                    // re-renders each configured widget.
                    mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.note_list);

                    onUpdate(context, mgr, appWidgetIds);
                }
            }
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (final int widgetId : appWidgetIds) {
            // A widget with no stored notebook id is skipped and keeps its current views.
            final String notebookId = prefs.getString(Integer.toString(widgetId), null);

            if (!TextUtils.isEmpty(notebookId)) {
                updateAppWidget(context, appWidgetManager, widgetId, notebookId);
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static void updateAppWidget(
            final Context context,
            final AppWidgetManager appWidgetManager,
            final int appWidgetId,
            final String notebookId) {
        Log.d(TAG, "Notebook widget onUpdate, appWidgetId: " + appWidgetId + ", notebookId: " + notebookId);
        final SharedPreferences.Editor edit =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Storing the mapping here lets callers configure a widget with this one call, and later
        // onUpdate calls read it back; apply() writes asynchronously.
        edit.putString(Integer.toString(appWidgetId), notebookId).apply();

        // Update the widgets via their id
        final RemoteViews remoteViews =
                new RemoteViews(context.getPackageName(), R.layout.appwidget_notes);

        final Intent noteListViewIntent = new Intent(context, NoteRemoteViewService.class);
        noteListViewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        noteListViewIntent.putExtra("notebookId", notebookId);
        // Setting the intent's own URI as its data makes each widget's intent distinct, because
        // extras are ignored when intents are compared. Without it, widgets could share one
        // adapter and show the same notebook.
        noteListViewIntent.setData(Uri.parse(noteListViewIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.note_list, noteListViewIntent);
        // With passcode lock on, the list uses the passcode-specific empty view; the other empty
        // view is hidden so only one shows.
        if (PassCodeSettings.getPassCodeEnable()) {
            remoteViews.setViewVisibility(R.id.empty, View.GONE);
            remoteViews.setViewVisibility(R.id.empty_passcode_enabled, View.VISIBLE);
            remoteViews.setEmptyView(R.id.note_list, R.id.empty_passcode_enabled);
        } else {
            remoteViews.setViewVisibility(R.id.empty, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.empty_passcode_enabled, View.GONE);
            remoteViews.setEmptyView(R.id.note_list, R.id.empty);
        }

        final Intent itemSelectedIntent = new Intent(context, MainActivity.class);
        itemSelectedIntent.setAction(ACTION_ITEM_SELECTED);
        itemSelectedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        itemSelectedIntent.setData(
                Uri.parse(itemSelectedIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // A template PendingIntent that each list item completes with its own fill-in intent, so
        // it must be FLAG_MUTABLE. FLAG_UPDATE_CURRENT refreshes the extras of a matching earlier
        // PendingIntent.
        final PendingIntent itemSelectedPendingIntent = PendingIntent.getActivity(
                context,
                REQUEST_LAUNCH,
                itemSelectedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE
        );
        remoteViews.setPendingIntentTemplate(R.id.note_list, itemSelectedPendingIntent);

        updateShortcutView(context, remoteViews);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * ContentObserver of {@link NoteProvider}.
     */
    private static class NotesProviderObserver extends ContentObserver {
        private final AppWidgetManager mAppWidgetManager;
        private final ComponentName mComponentName;

        public NotesProviderObserver(final AppWidgetManager mgr,
                              final ComponentName cn,
                              final Handler h) {
            super(h);
            mAppWidgetManager = mgr;
            mComponentName = cn;
        }

        /**
         * selfChange is ignored; any change reloads the list of every widget of this class.
         */
        @Override
        public void onChange(boolean selfChange) {
            // The data has changed, so notify the widget that the collection view needs to be updated.
            mAppWidgetManager.notifyAppWidgetViewDataChanged(
                    mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.note_list);
        }
    }
}
