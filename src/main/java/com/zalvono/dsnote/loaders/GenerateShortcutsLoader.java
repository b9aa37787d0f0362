/*
 * Builds the shortcut list as titled sections, each a Pair of a header ShortcutDao and its sorted
 * items, by reading the shortcuts table and looking up each referenced notebook, smart notebook,
 * note, tag or stack in the provider. loadInBackground does all queries off the main thread;
 * deliverResult caches the result in mAll and hands it to the client, clearing the lists of the
 * result it replaces. A ContentObserver registered in onStartLoading on the shortcuts URI marks
 * the data as changed so the next start, or the running loader, reloads. onReset drops the cached
 * result and unregisters the observer.
 */
package com.zalvono.dsnote.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.sylib.util.IOUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A custom Loader that groups the shortcuts into sections, each with a header.
 */
public class GenerateShortcutsLoader extends AsyncTaskLoader<List<Pair<ShortcutDao, List<ShortcutDao>>>> {

    /**
     * Last result handed to deliverResult; read by onStartLoading to redeliver at once and cleared
     * by onReset.
     */
    private List<Pair<ShortcutDao, List<ShortcutDao>>> mAll;
    // Listens for notifications when the shortcuts change.
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // If the loader is started this forces a new load; otherwise it sets the flag that
            // takeContentChanged reads in onStartLoading.
            onContentChanged();
        }
    };
    /**
     * Parses the acl JSON of notebooks and notes and the items JSON array of tags.
     */
    private final Gson mGson = new Gson();

    public GenerateShortcutsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Pair<ShortcutDao, List<ShortcutDao>>> loadInBackground() {

        List<Pair<ShortcutDao, List<ShortcutDao>>> entries = new ArrayList<>();
        // The result list is built locally and handed to deliverResult only once it is complete.

        List<ShortcutDao> notebooks = new ArrayList<>();
        List<ShortcutDao> notes = new ArrayList<>();
        List<ShortcutDao> tags = new ArrayList<>();
        // Keyed by stack title so each stack becomes its own section; this comparator is
        // case-sensitive, so "Work" and "work" give two sections.
        SortedMap<ShortcutDao, List<ShortcutDao>> stackMap = new TreeMap<>(
                (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));


        Cursor cursor = null;
        try {
            // Rows arrive sorted case-insensitively by title, but every section is re-sorted
            // below, so this order does not reach the result.
            cursor = getContext().getContentResolver().query(
                    NoteProvider.CONTENT_URI_SHORTCUTS,
                    null,
                    null,
                    null,
                    "title collate nocase asc"
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String objectId = cursor.getString(cursor.getColumnIndex("ref_object_id"));
                    String category = cursor.getString(cursor.getColumnIndex("category"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));

                    ShortcutDao shortcutDao;
                    // The helpers return null when the referenced row is absent, and such
                    // shortcuts are skipped rather than shown.
                    switch (ShortcutDao.Category.fromType(category)) {
                        case NOTEBOOK:
                            shortcutDao = createNotebook(objectId);
                            if (shortcutDao != null) {
                                notebooks.add(shortcutDao);
                            }
                            break;
                        case SMART:
                            shortcutDao = createSmartNotebook(objectId);
                            if (shortcutDao != null) {
                                notebooks.add(shortcutDao);
                            }
                            break;
                        case NOTE:
                            shortcutDao = createNote(objectId);
                            if (shortcutDao != null) {
                                notes.add(shortcutDao);
                            }
                            break;
                        case TAG:
                            shortcutDao = createTag(objectId);
                            if (shortcutDao != null) {
                                tags.add(shortcutDao);
                            }
                            break;
                        case STACK:
                            shortcutDao = ShortcutDao.createNotebookHd(title);
                            // A second shortcut with the same stack title finds the existing list
                            // here, so its notebooks are appended under the same header.
                            List<ShortcutDao> stackNotebooks = stackMap.get(shortcutDao);
                            if (stackNotebooks == null) {
                                stackNotebooks = new ArrayList<>();
                            }

                            // Collects every notebook whose stack column equals this title; each
                            // is marked STACK so it is told apart from a notebook shortcut.
                            Cursor c = getContext().getContentResolver().query(
                                    NoteProvider.CONTENT_URI_NOTEBOOKS,
                                    null,
                                    "stack = ? ",
                                    new String[]{title},
                                    null
                            );

                            if (c != null) {
                                while (c.moveToNext()) {
                                    ShortcutDao notebookShortcut = createNotebook(c.getString(c.getColumnIndex("object_id")));
                                    notebookShortcut.setCategory(ShortcutDao.Category.STACK);
                                    stackNotebooks.add(notebookShortcut);
                                }
                                c.close();
                            }
                            // The stack is added even when no notebook matches, giving a section
                            // with an empty list.
                            stackMap.put(shortcutDao, stackNotebooks);
                            break;
                    }

                }
            }
        } finally {
            // Runs even if a helper query throws, so the outer cursor is not leaked.
            IOUtils.closeSilently(cursor);
        }

        // String.compareTo orders by character code, so uppercase sorts first: "Banana" (B = 66)
        // comes before "apple" (a = 97), unlike the nocase SQL order.
        Comparator<ShortcutDao> shortcutComparator = (o1, o2) -> o1.getTitle().compareTo(o2.getTitle());

        if (notebooks.size() > 0) {
            Collections.sort(notebooks, shortcutComparator);
            // The notebook section header has an empty title.
            ShortcutDao hd = ShortcutDao.createNotebookHd("");
            entries.add(new Pair<>(hd, notebooks));
        }

        // Sections go out in a fixed order: notebooks, then each stack in title order, then notes,
        // then tags; empty notebook, note and tag groups get no section.
        for (Map.Entry<ShortcutDao, List<ShortcutDao>> entry : stackMap.entrySet()) {
            ShortcutDao stackHd = entry.getKey();
            List<ShortcutDao> stackNotes = entry.getValue();
            Collections.sort(stackNotes, shortcutComparator);
            entries.add(new Pair<>(stackHd, stackNotes));
        }

        if (notes.size() > 0) {
            Collections.sort(notes, shortcutComparator);
            ShortcutDao hd = ShortcutDao.createHd(
                    ShortcutDao.Category.NOTE,
                    getContext().getString(R.string.notes)
            );
            entries.add(new Pair<>(hd, notes));
        }

        if (tags.size() > 0) {
            Collections.sort(tags, shortcutComparator);
            ShortcutDao hd = ShortcutDao.createHd(
                    ShortcutDao.Category.TAG,
                    getContext().getString(R.string.tag)
            );
            entries.add(new Pair<>(hd, tags));
        }

        return entries;
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(List<Pair<ShortcutDao, List<ShortcutDao>>> apps) {
        if (isReset()) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            if (apps != null) {
                releaseResources(apps);
            }
            return;
        }
        // The previous result is kept until the new one is delivered so it can be cleared
        // afterwards.
        List<Pair<ShortcutDao, List<ShortcutDao>>> oldApps = mAll;
        mAll = apps;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver
            // the results to the client.
            super.deliverResult(mAll);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldApps != null && oldApps != mAll) {
            // Clearing empties the section lists in place, so a client must not hold the old lists
            // once a new result arrives.
            releaseResources(oldApps);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (mAll != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mAll);
        }

        // Start watching for changes in the shortcuts.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        // Unregistering first keeps a single registration when the loader is started again; the
        // true flag also reports changes on URIs below the shortcuts URI.
        getContext().getContentResolver().registerContentObserver(NoteProvider.CONTENT_URI_SHORTCUTS, true, mObserver);

        // takeContentChanged also clears the changed flag, so one change triggers one reload.
        if (takeContentChanged() || mAll == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<Pair<ShortcutDao, List<ShortcutDao>>> apps) {
        // Called with a result from a canceled load that is never delivered, so its lists are
        // cleared here.
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'.
        releaseResources(apps);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the
        // current data if needed.
        if (mAll != null) {
            releaseResources(mAll);
            mAll = null;
        }

        // Stop monitoring for changes.
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            // Set to null after unregistering so a second reset skips the unregister call.
            mObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(List<Pair<ShortcutDao, List<ShortcutDao>>> apps) {
        // Clear the shortcut list of every section.
        if (apps != null) {
            // Only the item lists are cleared; the header objects and the outer list stay as they
            // are.
            for (Pair<ShortcutDao, List<ShortcutDao>> entry : apps) {
                List<ShortcutDao> notes = entry.second;
                if (notes != null) {
                    notes.clear();
                }
            }
        }
    }

    private ShortcutDao createNotebook(String objectId) {
        ShortcutDao shortcutDao = null;

        Cursor c = null;
        try {
            // The object id is appended as a path segment to address a single notebook row.
            Uri notebookUri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + objectId);
            c = getContext().getContentResolver().query(
                    notebookUri,
                    new String[]{"owner", "acl", "title", "preset"},
                    null,
                    null,
                    "title collate nocase asc");

            // No row for the id leaves shortcutDao null, which the caller treats as a missing
            // notebook.
            if (c != null && c.moveToFirst()) {
                long uid = c.getLong(c.getColumnIndex("owner"));
                String title = c.getString(c.getColumnIndex("title"));
                // Only the stored value 1 counts as preset; any other value is false.
                boolean preset = c.getInt(c.getColumnIndex("preset")) == 1;

                String aclJson = c.getString(c.getColumnIndex("acl"));
                AclVo aclVo = mGson.fromJson(aclJson, AclVo.class);

                // Built with an empty title; the real title is set just below, once the preset
                // fallback rule has been applied.
                shortcutDao = ShortcutDao.createNotebookShortcut(
                        objectId,
                        ShortcutDao.Category.NOTEBOOK,
                        "",
                        getNoteCount(objectId),
                        preset,
                        aclVo
                );
                shortcutDao.setUid(uid);
                // The default notebook label is used only for a preset notebook with an empty
                // title; a plain notebook keeps its title even if empty, e.g. title "" with preset
                // false stays "".
                if (!TextUtils.isEmpty(title) || !preset) {
                    shortcutDao.setTitle(title);
                } else {
                    shortcutDao.setTitle(getContext().getString(R.string.default_notebook));
                }
            }
        } finally {
            IOUtils.closeSilently(c);
        }

        return shortcutDao;
    }

    /**
     * Counts the notes whose parent_id is this notebook, leaving out rows with recycle = 1 and
     * keeping only rows with empty = 0; returns 0 when the query gives no row.
     */
    private int getNoteCount(String objectId) {
        Cursor c = null;

        try {
            c = getContext().getContentResolver().query(
                    NoteProvider.CONTENT_URI_NOTES,
                    new String[]{"count(*) as count"},
                    "parent_id = ? and recycle != ? and empty = ? ",
                    new String[]{objectId, "1", "0"},
                    null
            );

            if (c != null && c.moveToFirst()) {
                // Column 0 is the count(*) alias, the only column asked for.
                return c.getInt(0);
            }

            return 0;
        } finally {
            IOUtils.closeSilently(c);
        }
    }

    private ShortcutDao createSmartNotebook(String objectId) {
        ShortcutDao shortcutDao = null;

        Cursor c = null;
        try {
            Uri notebookUri = Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS + "/" + objectId);
            c = getContext().getContentResolver().query(
                    notebookUri,
                    new String[]{"owner", "acl", "title"},
                    null,
                    null,
                    "title collate nocase asc");

            if (c != null && c.moveToFirst()) {
                long uid = c.getLong(c.getColumnIndex("owner"));
                String title = c.getString(c.getColumnIndex("title"));

                String aclJson = c.getString(c.getColumnIndex("acl"));
                AclVo aclVo = mGson.fromJson(aclJson, AclVo.class);

                // Smart notebooks pass -1 as their count because no notes are counted for them,
                // and they are never preset.
                shortcutDao = ShortcutDao.createNotebookShortcut(
                        objectId,
                        ShortcutDao.Category.SMART,
                        title,
                        -1,
                        false,
                        aclVo
                );
                shortcutDao.setUid(uid);
            }
        } finally {
            IOUtils.closeSilently(c);
        }

        return shortcutDao;
    }

    private ShortcutDao createNote(String objectId) {
        ShortcutDao shortcutDao = null;

        Cursor c = null;
        try {
            Uri noteUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + objectId);
            c = getContext().getContentResolver().query(
                    noteUri,
                    new String[]{"owner", "acl", "title", "ctime", "encrypt"},
                    null,
                    null,
                    "title collate nocase asc");

            if (c != null && c.moveToFirst()) {
                long uid = c.getLong(c.getColumnIndex("owner"));
                String title = c.getString(c.getColumnIndex("title"));
                long nTime = c.getLong(c.getColumnIndex("ctime"));

                String aclJson = c.getString(c.getColumnIndex("acl"));
                AclVo aclVo = mGson.fromJson(aclJson, AclVo.class);
                boolean encrypt = c.getInt(c.getColumnIndex("encrypt")) == 1;

                // Note shortcuts carry a count of 0 and keep the creation time from ctime.
                shortcutDao = ShortcutDao.createNoteShortcut(
                        objectId,
                        ShortcutDao.Category.NOTE,
                        title,
                        0,
                        aclVo,
                        nTime
                );
                // The encrypt column is read as 1 for true, like preset in createNotebook.
                shortcutDao.setEncrypt(encrypt);
                shortcutDao.setUid(uid);
            }
        } finally {
            IOUtils.closeSilently(c);
        }

        return shortcutDao;
    }

    private ShortcutDao createTag(String objectId) {
        ShortcutDao shortcutDao = null;

        Cursor c = null;
        try {
            // Uri.encode escapes reserved characters in the tag id, so an id such as "a/b" becomes
            // the single segment "a%2Fb" instead of two path segments.
            Uri tagUri = Uri.parse(NoteProvider.CONTENT_URI_TAGS + "/" + Uri.encode(objectId));
            c = getContext().getContentResolver().query(
                    tagUri,
                    new String[]{"title", "items"},
                    null,
                    null,
                    "title collate nocase asc");

            if (c != null && c.moveToFirst()) {
                String title = c.getString(c.getColumnIndex("title"));

                List<String> items;
                String itemsJson = c.getString(c.getColumnIndex("items"));
                Type listType = new TypeToken<ArrayList<String>>() {
                }.getType();
                // Gson returns null for a null JSON string, which the count below turns into 0.
                items = mGson.fromJson(itemsJson, listType);

                shortcutDao = ShortcutDao.createTagShortcut(
                        objectId,
                        ShortcutDao.Category.TAG,
                        title,
                        items != null ? items.size() : 0
                );
            }
        } finally {
            IOUtils.closeSilently(c);
        }

        return shortcutDao;
    }

}
