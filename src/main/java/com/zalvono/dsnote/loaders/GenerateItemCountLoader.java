/*
 * Counts rows for one section, chosen by a numeric id, and runs the query off the main thread
 * through AsyncTaskLoader. loadInBackground sends the id to one counting method. Each counting
 * method asks a content provider for count(*) and reads column 0 of the first row, and a null or
 * empty cursor counts as zero. Six content observers are registered once, on the first
 * onStartLoading, and any change under their URIs or their descendants calls onContentChanged,
 * which triggers a reload. The last count is cached in mResult, handed back on restart, replaced
 * in deliverResult and cleared in onReset, which also unregisters and drops every observer.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Loads a single Integer whose meaning is fixed at construction by the loader id.
 */
public class GenerateItemCountLoader extends AsyncTaskLoader<Integer> {
    /**
     * Each observer gets a Handler on the thread that builds the loader, so onChange runs there.
     * All six share the same body and differ only in the URI they are registered for in
     * onStartLoading.
     */
    private ContentObserver mShortcutObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // onContentChanged reloads at once if the loader is started. Otherwise it records the
            // change, so the next onStartLoading picks it up through takeContentChanged.
            onContentChanged();
        }
    };

    private ContentObserver mNoteObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {{
            onContentChanged();
        }}
    };

    private ContentObserver mTodoObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {{
            onContentChanged();
        }}
    };

    private ContentObserver mNotebookObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {{
            onContentChanged();
        }}
    };

    private ContentObserver mTagObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {{
            onContentChanged();
        }}
    };

    private ContentObserver mSmartNotebookObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {{
            onContentChanged();
        }}
    };

    /**
     * Picks the counting method in loadInBackground and is set once in the constructor.
     */
    private final int mLoaderId;
    /**
     * The last count delivered. Null means nothing has loaded yet, which forces a load on start.
     */
    private Integer mResult;
    /**
     * Set true on the first start, so later start and stop cycles do not register the observers
     * again.
     */
    private boolean mObserversRegistered;

    public GenerateItemCountLoader(Context context, int loaderId) {
        super(context);
        mLoaderId = loaderId;
    }

    @Override
    public Integer loadInBackground() {
        // Each id maps to one counting method, and any other id falls through to return 0.
        switch (mLoaderId) {
            case 100: // shortcuts
                return getShortcutItemCount();
            case 200: // all notes
                return getAllNotesItemCount();
            case 900: // todos
                return getTodoItemCount();
            case 300: // notebooks
                return getNotebookItemCount();
            case 500: // tags
                return getTagItemCount();
            case 600: // joined
                return getJoinedItemCount();
        }
        return 0;
    }

    private int getShortcutItemCount() {
        int itemCount = 0;
        // There is no selection, so every row behind the shortcuts URI is counted. count(*) is the
        // only projected column, so it is read at index 0.
        Cursor cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_SHORTCUTS,
                new String[]{"count(*) as count"},
                null, null, null);
        try {
            if (cursor != null) {
                // A null cursor, or one with no rows, leaves the count at 0.
                if (cursor.moveToFirst()) {
                    itemCount = cursor.getInt(0);
                }
            }
        } finally {
            // The finally block closes the cursor even if getInt throws.
            IOUtils.closeSilently(cursor);
        }

        return itemCount;
    }

    private int getAllNotesItemCount() {
        int itemCount = 0;
        // Counts only notes owned by the linked account that are neither recycled nor marked
        // empty. All three values are bound as string selection arguments.
        long uid = NetUtils.getLinkedUID(getContext());
        Cursor cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                new String[]{"count(*) as count"},
                "recycle = ? and owner = ? and empty = ? ",
                new String[]{"0", Long.toString(uid), "0"},
                null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    itemCount = cursor.getInt(0);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        return itemCount;
    }

    private int getTodoItemCount() {
        int todoCount = 0;
        // Filter choices come from the "pref_sort" preferences. A missing key falls back to the
        // ALL constant, which adds no clause for done or priority.
        SharedPreferences prefs = getContext().getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
        int completedOption = prefs.getInt("todo_done_filter", Common.TODO_DONE_ALL);
        int priorityOption = prefs.getInt("todo_priority_filter", Common.TODO_PRIORITY_ALL);
        int dueDateOption = prefs.getInt("todo_due_time_filter", Common.TODO_DUE_TIME_ALL);
        // Clauses are joined with " and " as they are appended. paramList holds one value per ?
        // placeholder in the same order, so any new clause must add its arguments right after its
        // text.
        StringBuilder selection = new StringBuilder();
        List<String> paramList = new ArrayList<>();

        // 0: not completed, 1: completed
        if (completedOption == Common.TODO_DONE_UNCOMPLETED || completedOption == Common.TODO_DONE_COMPLETED) {
            if (selection.length() > 0) {
                selection.append(" and ");
            }
            selection.append("done");
            selection.append(" = ");
            // The done value is written into the SQL text rather than bound, so it adds nothing to
            // paramList. It can only be one of the two constants checked above.
            selection.append(completedOption);
        }
        // -1: no priority, 100/200/300: priority levels
        if (priorityOption == Common.TODO_PRIORITY_NONE || priorityOption == Common.TODO_PRIORITY_LOW ||
                priorityOption == Common.TODO_PRIORITY_MEDIUM || priorityOption == Common.TODO_PRIORITY_HIGH) {
            if (selection.length() > 0) {
                selection.append(" and ");
            }
            // The cast gives the left side integer affinity, so SQLite converts the bound string
            // argument to a number before comparing.
            selection.append("cast(priority as integer) = ? ");
            paramList.add(Integer.toString(priorityOption));
        }
        // -1: no due time
        if (dueDateOption != Common.TODO_DUE_TIME_NO_DUE_DATE) {
            // Only the listed cases add a clause, so any other value, including the ALL default,
            // leaves due dates unfiltered. The ranges chain end to start: today to tomorrow,
            // tomorrow to the day after, then up to getNext7DayTime and on to getNext30DayTime.
            switch (dueDateOption) {
                case Common.TODO_DUE_TIME_TODAY:
                    if (selection.length() > 0) {
                        selection.append(" and ");
                    }
                    selection.append("cast(due_date as integer) >= ? and ");
                    selection.append("cast(due_date as integer) < ? ");
                    paramList.add(Long.toString(Utils.getTodayTime()));
                    paramList.add(Long.toString(Utils.getTomorrowTime()));
                    break;
                case Common.TODO_DUE_TIME_TOMORROW:
                    if (selection.length() > 0) {
                        selection.append(" and ");
                    }
                    selection.append("cast(due_date as integer) >= ? and ");
                    selection.append("cast(due_date as integer) < ? ");
                    paramList.add(Long.toString(Utils.getTomorrowTime()));
                    paramList.add(Long.toString(Utils.getDayAfterTomorrowTime()));
                    break;
                case Common.TODO_DUE_TIME_OVERDUE:
                    if (selection.length() > 0) {
                        selection.append(" and ");
                    }
                    // Overdue has no lower bound and matches any due_date below getTodayTime.
                    selection.append("cast(due_date as integer) < ? ");
                    paramList.add(Long.toString(Utils.getTodayTime()));
                    break;
                case Common.TODO_DUE_TIME_NEXT_7_DAYS: // day after tomorrow up to next 7 days
                    if (selection.length() > 0) {
                        selection.append(" and ");
                    }
                    selection.append("cast(due_date as integer) >= ? and ");
                    selection.append("cast(due_date as integer) < ? ");
                    paramList.add(Long.toString(Utils.getDayAfterTomorrowTime()));
                    paramList.add(Long.toString(Utils.getNext7DayTime()));
                    break;
                case Common.TODO_DUE_TIME_NEXT_30_DAYS: // next 7 days up to next 30 days
                    if (selection.length() > 0) {
                        selection.append(" and ");
                    }
                    selection.append("cast(due_date as integer) >= ? and ");
                    selection.append("cast(due_date as integer) < ? ");
                    paramList.add(Long.toString(Utils.getNext7DayTime()));
                    paramList.add(Long.toString(Utils.getNext30DayTime()));
                    break;
            }
        } else {
            if (selection.length() > 0) {
                selection.append(" and ");
            }
            // This choice matches the -1 value stored in due_date instead of a time range.
            selection.append("due_date = -1");
        }

        if (selection.length() > 0) {
            selection.append(" and ");
        }

        selection.append("(parent_id is null or parent_id = '')");

        String realSelection = null;
        String[] realSelectionArgs = null;
        if (selection.length() > 0) {
            realSelection = selection.toString();
            // The array has exactly one entry per ? appended above. When no filter used a
            // placeholder, it is an empty array.
            realSelectionArgs = new String[paramList.size()];
            paramList.toArray(realSelectionArgs);
        }
        Cursor cursor = getContext().getContentResolver().query(TodoProvider.CONTENT_URI_TODOS,
                new String[]{"count(*) as count"},
                realSelection, realSelectionArgs,
                null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    todoCount = cursor.getInt(0);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        return todoCount;
    }

    private int getNotebookItemCount() {
        int notebookCount = 0;
        int smartNotebookCount = 0;
        // Notebooks and smart notebooks owned by the linked account are counted in two separate
        // queries and summed. For example, 4 notebooks and 2 smart notebooks give 6.
        long uid = NetUtils.getLinkedUID(getContext());
        Cursor notebookCursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                new String[]{"count(*) as count"},
                "owner = ? ",
                new String[]{Long.toString(uid)},
                null);
        try {
            if (notebookCursor != null) {
                if (notebookCursor.moveToFirst()) {
                    notebookCount = notebookCursor.getInt(0);
                }
            }
        } finally {
            IOUtils.closeSilently(notebookCursor);
        }

        Cursor smartNotebookCursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS,
                new String[]{"count(*) as count"},
                "owner = ? ",
                new String[]{Long.toString(uid)},
                null);
        try {
            if (smartNotebookCursor != null) {
                if (smartNotebookCursor.moveToFirst()) {
                    smartNotebookCount = smartNotebookCursor.getInt(0);
                }
            }
        } finally {
            IOUtils.closeSilently(smartNotebookCursor);
        }

        // Each part stays 0 if its own cursor was null or empty, so one failing query does not
        // hide the other count.
        return notebookCount + smartNotebookCount;
    }

    private int getTagItemCount() {
        int tagCount = 0;
        Cursor cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_TAGS,
                new String[]{"count(*) as count"},
                null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    tagCount = cursor.getInt(0);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        return tagCount;
    }

    private int getJoinedItemCount() {
        int joinedNotebookCount = 0;
        int smartNotebookCount = 0;
        // The result is the sum of three parts, each limited to owners other than the linked
        // account: notebooks, one entry per distinct owner of individually joined notes, and smart
        // notebooks.
        long uid = NetUtils.getLinkedUID(getContext());
        Cursor notebookCursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                new String[]{"count(*) as count"},
                "owner != ? ",
                new String[]{Long.toString(uid)},
                null);
        try {
            if (notebookCursor != null) {
                if (notebookCursor.moveToFirst()) {
                    joinedNotebookCount = notebookCursor.getInt(0);
                }
            }
        } finally {
            IOUtils.closeSilently(notebookCursor);
        }

        // individual_joined owner
        Cursor ownerCursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                new String[]{"owner"},
                "owner != ? and individual_joined = ? ",
                new String[]{Long.toString(uid), "1"},
                null);
        // The TreeSet keeps each owner once, so notes owned by 7, 7 and 9 add 2, not 3. The column
        // is looked up by name because only owner is projected.
        Set<Long> owner = new TreeSet<>();
        try {
            if (ownerCursor != null) {
                while (ownerCursor.moveToNext()) {
                    owner.add(ownerCursor.getLong(ownerCursor.getColumnIndex("owner")));
                }
            }
        } finally {
            IOUtils.closeSilently(ownerCursor);
        }

        joinedNotebookCount += owner.size();

        Cursor smartNotebookCursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS,
                new String[]{"count(*) as count"},
                "owner != ? ",
                new String[]{Long.toString(uid)},
                null);
        try {
            if (smartNotebookCursor != null) {
                if (smartNotebookCursor.moveToFirst()) {
                    smartNotebookCount = smartNotebookCursor.getInt(0);
                }
            }
        } finally {
            IOUtils.closeSilently(smartNotebookCursor);
        }

        return joinedNotebookCount + smartNotebookCount;
    }

    @Override
    public void deliverResult(Integer data) {
        // After a reset the count is no longer wanted, so it goes to releaseResources and is not
        // stored.
        if (isReset()) {
            // A result came in after the loader was reset
            releaseResources(data);
            return;
        }
        Integer oldApps = mResult;
        mResult = data;

        // A stopped loader keeps the value in mResult and hands it over on the next
        // onStartLoading.
        if (isStarted()) {
            super.deliverResult(mResult);
        }

        // The previous value is released only when it is not equal to the new one, so a value just
        // delivered is never released.
        if (oldApps != null && !oldApps.equals(mResult)) {
            releaseResources(oldApps);
        }
    }

    @Override
    protected void onStartLoading() {
        // Redelivers the cached count at once, so the caller has it before any reload finishes.
        if (mResult != null) {
            deliverResult(mResult);
        }

        ContentResolver contentResolver = getContext().getContentResolver();
        if (!mObserversRegistered) {
            mObserversRegistered = true;
            contentResolver.registerContentObserver(NoteProvider.CONTENT_URI_SHORTCUTS, true, mShortcutObserver);
            contentResolver.registerContentObserver(NoteProvider.CONTENT_URI_NOTES, true, mNoteObserver);
            contentResolver.registerContentObserver(TodoProvider.CONTENT_URI_TODOS, true, mTodoObserver);
            contentResolver.registerContentObserver(NoteProvider.CONTENT_URI_NOTEBOOKS, true, mNotebookObserver);
            contentResolver.registerContentObserver(NoteProvider.CONTENT_URI_TAGS, true, mTagObserver);
            contentResolver.registerContentObserver(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, true, mSmartNotebookObserver);
        }

        // Reloads if an observer recorded a change while the loader was stopped, or if no count
        // has been loaded yet.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping only cancels a load in progress. The cached count and the observers are kept,
        // so a change seen while stopped triggers a reload on the next start.
        cancelLoad();
    }

    @Override
    public void onCanceled(Integer data) {
        super.onCanceled(data);
        // The count from a cancelled load goes through the same releaseResources path as a
        // replaced one.
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cached count is cleared.
        onStopLoading();

        if (mResult != null) {
            releaseResources(mResult);
            mResult = null;
        }

        ContentResolver contentResolver = getContext().getContentResolver();
        // Each observer is unregistered and then nulled, and the null checks make a second reset
        // skip them.
        if (mShortcutObserver != null) {
            contentResolver.unregisterContentObserver(mShortcutObserver);
            mShortcutObserver = null;
        }

        if (mNoteObserver != null) {
            contentResolver.unregisterContentObserver(mNoteObserver);
            mNoteObserver = null;
        }

        if (mTodoObserver != null) {
            contentResolver.unregisterContentObserver(mTodoObserver);
            mTodoObserver = null;
        }

        if (mNotebookObserver != null) {
            contentResolver.unregisterContentObserver(mNotebookObserver);
            mNotebookObserver = null;
        }

        if (mTagObserver != null) {
            contentResolver.unregisterContentObserver(mTagObserver);
            mTagObserver = null;
        }

        if (mSmartNotebookObserver != null) {
            contentResolver.unregisterContentObserver(mSmartNotebookObserver);
            mSmartNotebookObserver = null;
        }
    }

    /**
     * Called for every count the loader drops: one arriving after reset, one replaced by a
     * different value, one from a cancelled load, and the cached one on reset.
     */
    private void releaseResources(Integer apps) {
    }
}
