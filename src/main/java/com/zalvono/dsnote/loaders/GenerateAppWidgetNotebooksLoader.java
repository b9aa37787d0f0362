/*
 * Builds a list of notebooks grouped under header entries for one owner uid, which must be set
 * through setUID before loading. Two synthetic entries, shortcut and allNotes, go under no-stack
 * headers, then each notebook row owned by the uid joins the group for its stack header. A TreeMap
 * comparator orders the groups and empty groups are dropped. Observers on the notebooks and notes
 * URIs trigger reloads, and mAll caches the last list for redelivery on restart.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Pair;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class GenerateAppWidgetNotebooksLoader extends AsyncTaskLoader<List<Pair<NotebookDao, List<NotebookDao>>>> {

    /**
     * Owner filter for the query; stays 0 unless setUID is called before the first load.
     */
    private long mUID;

    /**
     * Last delivered list, redelivered on restart and cleared in onReset.
     */
    private List<Pair<NotebookDao, List<NotebookDao>>> mAll;

    private ContentObserver mNotebookObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications () {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange (boolean selfChange) {
            onContentChanged();
        }
    };

    /**
     * Needed alongside the notebook observer because each notebook's note count is derived from
     * the notes.
     */
    private ContentObserver mNoteObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications () {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange (boolean selfChange) {
            onContentChanged();
        }
    };

    private final Gson mGson;

    public GenerateAppWidgetNotebooksLoader(Context context) {
        super(context);
        mGson = new Gson();
    }

    /**
     * Returns this for chaining. A new uid affects only the next load and does not trigger one.
     */
    public GenerateAppWidgetNotebooksLoader setUID(long uid) {
        mUID = uid;
        return this;
    }

    @Override
    public List<Pair<NotebookDao, List<NotebookDao>>> loadInBackground() {
        ContentResolver cr = getContext().getContentResolver();
        // Sorts preset notebooks first, then by stack and title ignoring case. The TreeMap
        // re-sorts the groups, so this order only decides the order of notebooks inside each
        // group.
        Cursor cursor = cr.query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                null,
                "owner" + " = ?",
                new String[] {Long.toString(mUID)},
                " case " +
                " when " + "preset" + " = 1" +
                " then 0 " +
                " else 1 " +
                " end, " +
                "stack" + " collate nocase asc, " +
                "title" + " collate nocase asc");
        List<Pair<NotebookDao, List<NotebookDao>>> all = new ArrayList<>();
        // preset entries first: shared at the top, trash at the bottom, the rest by title
        SortedMap<NotebookDao, List<NotebookDao>> groups = new TreeMap<>((o1, o2) -> {
            if (o1.getNotebookId().equals("shared")) {
                return -1;
            } else if (o2.getNotebookId().equals("shared")) {
                return 1;
            } else if (o1.getNotebookId().equals("trash")) {
                return 1;
            } else if (o2.getNotebookId().equals("trash")) {
                return -1;
            } else {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        // Synthetic entry with id shortcut, no ACL and a note count of 0.
        NotebookDao shortcut = NotebookDao.createNotebook(
                "shortcut",
                "",
                false,
                mUID,
                null,
                "",
                0,
                false);
        // A fresh header object each time, so the lookup finds an existing group only through the
        // comparator, not by identity.
        NotebookDao hdShortcut = NotebookDao.createNoStackHd();
        List<NotebookDao> shortcuts = groups.get(hdShortcut);

        if (shortcuts == null) {
            shortcuts = new ArrayList<>();
        }
        shortcuts.add(shortcut);

        groups.put(hdShortcut, shortcuts);
        NotebookDao allNotes = NotebookDao.createNotebook(
                "allNotes",
                "",
                false,
                mUID,
                null,
                "",
                NoteUtils.getChildNoteCount(getContext(), "allNotes", mUID),
                false);
        // If createNoStackHd yields headers that compare equal, allNotes joins the shortcut list
        // right after it.
        NotebookDao hdAllNotebooks = NotebookDao.createNoStackHd();
        List<NotebookDao> allNotebooks = groups.get(hdAllNotebooks);

        if (allNotebooks == null) {
            allNotebooks = new ArrayList<>();
        }
        allNotebooks.add(allNotes);

        groups.put(hdAllNotebooks, allNotebooks);
        // Each row needs two further lookups, for note count and favorite flag, and is appended to
        // its stack's group. Notebooks within a group therefore keep the SQL order.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int objectIdIndex = cursor.getColumnIndex("object_id");
                String objectId = cursor.getString(objectIdIndex);

                int titleIndex = cursor.getColumnIndex("title");
                String title = cursor.getString(titleIndex);

                int presetIndex = cursor.getColumnIndex("preset");
                int preset = cursor.getInt(presetIndex);
                boolean defaultNotebook = (preset == 1);

                int ownerIndex = cursor.getColumnIndex("owner");
                long owner = cursor.getLong(ownerIndex);

                int aclIndex = cursor.getColumnIndex("acl");
                String aclJson = cursor.getString(aclIndex);
                AclVo acl = mGson.fromJson(aclJson, AclVo.class);

                int stackIndex = cursor.getColumnIndex("stack");
                String stack = cursor.getString(stackIndex);
                int noteCount = NoteUtils.getChildNoteCount(getContext(), objectId, owner);
                boolean isFavorite = NoteUtils.isShortcut(getContext(), ShortcutDao.Category.NOTEBOOK, objectId);
                NotebookDao notebook = NotebookDao.createNotebook(objectId,
                        title,
                        defaultNotebook,
                        owner,
                        acl,
                        stack,
                        noteCount,
                        isFavorite);
                NotebookDao hdNotebook = NotebookDao.createStackHd(stack);
                List<NotebookDao> group = groups.get(hdNotebook);

                if (group == null) {
                    group = new ArrayList<>();
                }
                group.add(notebook);

                groups.put(hdNotebook, group);
            }
            cursor.close();
        }
        // TreeMap iteration yields groups in comparator order; groups with no entries are skipped.
        for (Map.Entry<NotebookDao, List<NotebookDao>> entry : groups.entrySet()) {
            NotebookDao key = entry.getKey();
            List<NotebookDao> value = entry.getValue();
            if (value.size() > 0) {
                all.add(new Pair<>(key, value));
            }
        }
        return all;
    }

    /**
     * Same caching rules as the other loaders: drop after reset, deliver only while started, and
     * release the old list only if it is a different object.
     */
    @Override
    public void deliverResult(List<Pair<NotebookDao, List<NotebookDao>>> data) {
        if (isReset()) {
            releaseResources(data);
            return;
        }
        List<Pair<NotebookDao, List<NotebookDao>>> oldData = mAll;
        mAll = data;
        if (isStarted()) {
            super.deliverResult(mAll);
        }
        if (oldData != null && oldData != mAll) {
            releaseResources(oldData);
        }
    }

    /**
     * Unregistering first keeps one registration per observer across restarts. Both use
     * notifyForDescendants, so edits to any notebook or note row trigger onContentChanged.
     */
    @Override
    protected void onStartLoading() {
        if (mAll != null) {
            deliverResult(mAll);
        }
        ContentResolver cr = getContext().getContentResolver();
        cr.unregisterContentObserver(mNotebookObserver);
        cr.registerContentObserver(NoteProvider.CONTENT_URI_NOTEBOOKS, true, mNotebookObserver);
        cr.unregisterContentObserver(mNoteObserver);
        cr.registerContentObserver(NoteProvider.CONTENT_URI_NOTES, true, mNoteObserver);
        if (takeContentChanged() || mAll == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<Pair<NotebookDao, List<NotebookDao>>> data) {
        super.onCanceled(data);
        releaseResources(data);
    }

    /**
     * Stops loading, clears the cache, then unregisters both observers.
     */
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mAll != null) {
            releaseResources(mAll);
            mAll = null;
        }
        ContentResolver cr = getContext().getContentResolver();
        if (mNotebookObserver != null) {
            cr.unregisterContentObserver(mNotebookObserver);
            mNotebookObserver = null;
        }
        if (mNoteObserver != null) {
            cr.unregisterContentObserver(mNoteObserver);
            mNoteObserver = null;
        }
    }

    /**
     * Clears each group's inner list in place, so a delivered list must not be used after it is
     * replaced or reset. The outer list and header objects are left untouched.
     */
    private void releaseResources(List<Pair<NotebookDao, List<NotebookDao>>> data) {
        if (data != null) {
            for (Pair<NotebookDao, List<NotebookDao>> pair : data) {
                List<NotebookDao> list = pair.second;
                if (list != null) {
                    list.clear();
                }
            }
        }
    }
}
