/*
 * Builds, off the main thread, the grouped list of notebook and stack shortcuts. Each shortcut row
 * is looked up in the notebooks table. Notebooks outside any stack go into one leading section,
 * and each stack becomes its own section, all sorted by title. The result is a list of header and
 * notebook-list pairs passed to the loader's client through deliverResult, which keeps the latest
 * list in mAll and clears the lists of any replaced or cancelled result. A content observer on the
 * shortcuts URI, registered while loading is started, triggers a reload when shortcuts change.
 */
package com.zalvono.dsnote.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import androidx.loader.content.AsyncTaskLoader;
import android.util.Pair;

import com.google.gson.Gson;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class GenerateAppWidgetShortcutsLoader extends AsyncTaskLoader<List<Pair<NotebookDao, List<NotebookDao>>>> {

    /**
     * Last delivered result, kept so onStartLoading can redeliver it without a new query, and
     * released on reset.
     */
    private List<Pair<NotebookDao, List<NotebookDao>>> mAll;
    /**
     * Bound to a Handler on the thread that creates the loader, so change callbacks run on that
     * thread's looper.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // onContentChanged forces a new load if the loader is started; otherwise it records
            // the change so the next onStartLoading reloads.
            onContentChanged();
        }
    };

    private Gson mGson = new Gson();

    public GenerateAppWidgetShortcutsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Pair<NotebookDao, List<NotebookDao>>> loadInBackground() {
        // Only shortcut rows in the notebook and stack categories are read, because the query
        // itself filters out every other category.
        Cursor cursor = getContext().getContentResolver().query(
                NoteProvider.CONTENT_URI_SHORTCUTS,
                null,
                "category = ? or category = ?",
                new String[]{ShortcutDao.Category.NOTEBOOK.toString(), ShortcutDao.Category.STACK.toString()},
                null);
        // The result is built in a local list; mAll is replaced only in deliverResult.
        List<Pair<NotebookDao, List<NotebookDao>>> all = new ArrayList<>();
        List<NotebookDao> notebooks = new ArrayList<>();
        // Keyed and sorted by header title, so stacks come out in title order; two stack shortcuts
        // with the same title share one key, and the later row's list replaces the earlier one.
        SortedMap<NotebookDao, List<NotebookDao>> sections = new TreeMap<>(new Comparator<NotebookDao>() {
            @Override
            public int compare(NotebookDao lhs, NotebookDao rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        if (null != cursor) {
            while (cursor.moveToNext()) {
                String refObjectId = cursor.getString(cursor.getColumnIndex("ref_object_id"));
                String category = cursor.getString(cursor.getColumnIndex("category"));
                String title = cursor.getString(cursor.getColumnIndex("title"));

                ShortcutDao.Category c = ShortcutDao.Category.fromType(category);
                switch (c) {
                    case NOTEBOOK:
                        NotebookDao notebook = createNotebook(refObjectId);
                        // A shortcut whose notebook row no longer exists yields null and is
                        // skipped.
                        if (null != notebook) {
                            notebooks.add(notebook);
                        }
                        break;
                    case STACK:
                        NotebookDao head = NotebookDao.createStackHd(title);
                        List<NotebookDao> stackNotebooks = createNotebookInStack(head);
                        // A stack with no notebooks gets no section.
                        if (stackNotebooks.size() > 0) {
                            sections.put(head, stackNotebooks);
                        }
                        break;
                }
            }
            cursor.close();
        }

        // String.compareTo compares by character code and is case-sensitive, so for example "Zoo"
        // sorts before "apple".
        final Comparator<NotebookDao> comparator = new Comparator<NotebookDao>() {
            @Override
            public int compare(NotebookDao lhs, NotebookDao rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        };

        // When present, the section for notebooks outside any stack is always the first element,
        // ahead of every stack section.
        if (notebooks.size() > 0) {
            // header for notebooks outside any stack
            NotebookDao head = NotebookDao.createNoStackHd();
            Collections.sort(notebooks, comparator);
            all.add(new Pair<>(head, notebooks));
        }

        // Entries come out in ascending title order; for example, stacks Work and Home give the
        // sections Home then Work.
        Iterator<Map.Entry<NotebookDao, List<NotebookDao>>> itor = sections.entrySet().iterator();
        while (itor.hasNext()) {
            Map.Entry<NotebookDao, List<NotebookDao>> entry = itor.next();
            NotebookDao head = entry.getKey();
            List<NotebookDao> stackNotebooks = entry.getValue();
            Collections.sort(stackNotebooks, comparator);
            all.add(new Pair<>(head, stackNotebooks));
        }

        return all;
    }

    @Override
    public void deliverResult(List<Pair<NotebookDao, List<NotebookDao>>> all) {
        // A result that arrives after reset is neither kept nor delivered, and its lists are
        // cleared at once.
        if (isReset()) {
            releaseResources(all);
        } else {
            List<Pair<NotebookDao, List<NotebookDao>>> oladAll = mAll;
            mAll = all;
            // While the loader is stopped, the result is still stored in mAll and is delivered on
            // the next start.
            if (isStarted()) {
                super.deliverResult(mAll);
            }
            // The old list is cleared only after the new one is delivered. It is not cleared when
            // the same list is redelivered from onStartLoading, because that would empty the data
            // just sent.
            if (oladAll != null && oladAll != mAll) {
                releaseResources(oladAll);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (mAll != null) {
            deliverResult(mAll);
        }
        // Unregistering first keeps repeated starts from registering the same observer twice;
        // passing true also reports changes to URIs below the shortcuts URI.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getContext().getContentResolver().registerContentObserver(NoteProvider.CONTENT_URI_SHORTCUTS, true, mObserver);
        // Reloads when a change arrived while stopped or nothing has been loaded yet; otherwise
        // the cached mAll just delivered stands.
        if (takeContentChanged() || mAll == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<Pair<NotebookDao, List<NotebookDao>>> all) {
        super.onCanceled(all);
        // The discarded result is never delivered, so its inner lists are cleared here.
        releaseResources(all);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancels any load in progress before the cached result is dropped.
        onStopLoading();

        if (mAll != null) {
            releaseResources(mAll);
            mAll = null;
        }

        // The observer is unregistered and dropped on reset.
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }

    }

    /**
     * Clears each section's notebook list in place instead of only dropping references, so
     * anything still holding the old result sees empty sections; headers are left as they are.
     */
    private void releaseResources(List<Pair<NotebookDao, List<NotebookDao>>> all) {
        if (null != all) {
            for (Pair<NotebookDao, List<NotebookDao>> pair : all) {
                List<NotebookDao> notebooks = pair.second;
                if (notebooks != null) {
                    notebooks.clear();
                }
            }
        }
    }


    /**
     * Looks up one notebook by object id and builds it with its child note count and shortcut
     * flag. Only the first matching row is used, and null is returned when the cursor is null or
     * no row matches.
     */
    private NotebookDao createNotebook(String refObjectId) {
        Cursor cursor = getContext().getContentResolver().query(
                NoteProvider.CONTENT_URI_NOTEBOOKS,
                null,
                "object_id = ? ",
                new String[]{refObjectId},
                null);
        NotebookDao notebook = null;
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                String notebookId = cursor.getString(cursor.getColumnIndex("object_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                // A preset value of 1 marks a preset notebook; any other value counts as not
                // preset.
                int preset = cursor.getInt(cursor.getColumnIndex("preset"));
                long uid = cursor.getLong(cursor.getColumnIndex("owner"));
                String acl = cursor.getString(cursor.getColumnIndex("acl"));
                // The acl column holds JSON, parsed into AclVo with the loader's shared Gson
                // instance.
                AclVo aclVo = mGson.fromJson(acl, AclVo.class);
                String stack = cursor.getString(cursor.getColumnIndex("stack"));
                int childCount = NoteUtils.getChildNoteCount(getContext(), notebookId, uid);
                boolean isShortcut = NoteUtils.isShortcut(getContext(), ShortcutDao.Category.NOTEBOOK, notebookId);

                notebook = NotebookDao.createNotebook(notebookId,
                        title,
                        preset == 1,
                        uid,
                        aclVo,
                        stack,
                        childCount,
                        isShortcut);

            }
            cursor.close();
        }
        return notebook;
    }

    /**
     * Returns every notebook whose stack column equals the header's title, unsorted, since the
     * caller sorts it. An empty list, never null, is returned when nothing matches or the cursor
     * is null.
     */
    private List<NotebookDao> createNotebookInStack(NotebookDao head) {
        Cursor cursor = getContext().getContentResolver().query(
                NoteProvider.CONTENT_URI_NOTEBOOKS,
                null,
                "stack = ?",
                new String[]{head.getTitle()},
                null);
        List<NotebookDao> notebooks = new ArrayList<>();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                String notebookId = cursor.getString(cursor.getColumnIndex("object_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                int preset = cursor.getInt(cursor.getColumnIndex("preset"));
                long uid = cursor.getLong(cursor.getColumnIndex("owner"));
                String acl = cursor.getString(cursor.getColumnIndex("acl"));
                AclVo aclVo = mGson.fromJson(acl, AclVo.class);
                String stack = cursor.getString(cursor.getColumnIndex("stack"));
                // Each row makes two further NoteUtils calls, one for the child note count and one
                // for the shortcut flag.
                int childCount = NoteUtils.getChildNoteCount(getContext(), notebookId, uid);
                boolean isShortcut = NoteUtils.isShortcut(getContext(), ShortcutDao.Category.NOTEBOOK, notebookId);

                NotebookDao notebook = NotebookDao.createNotebook(notebookId, title, (preset == 1), uid, aclVo, stack, childCount, isShortcut);
                notebooks.add(notebook);
            }
            cursor.close();
        }
        return notebooks;
    }

}
