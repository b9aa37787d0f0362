/*
 * Loads, off the main thread, the grouped notebook list for one owner. Each result entry pairs a
 * header notebook with the notebooks filed under it. loadInBackground queries regular notebooks
 * and, optionally, smart notebooks through NoteProvider, and adds optional synthetic shared and
 * trash entries. It groups everything in a TreeMap keyed by header, so groups come out in header
 * order. The result is cached in mAll, and four content observers registered in onStartLoading
 * trigger a reload on changes under the notebook, note, shortcut or smart notebook URIs; results
 * that are replaced, cancelled or reset have their child lists cleared by releaseResources.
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
import com.zalvono.dsnote.daos.SearchQueryDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.SmartVo;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class GenerateNotebooksLoader extends AsyncTaskLoader<List<Pair<NotebookDao, List<NotebookDao>>>> {

    /**
     * Last result passed to deliverResult. onStartLoading returns it at once, and it is released
     * when replaced or reset. It stays null until the first load completes, and while it is null,
     * starting forces a load.
     */
    private List<Pair<NotebookDao, List<NotebookDao>>> mAll;
    /**
     * Owner id used in every query's selection and for the shared and trash note counts. It stays
     * 0 unless setUID is called.
     */
    private long mUID;
    /**
     * These flags default to true and are read on the loader's background thread, so set them
     * before loading starts.
     */
    private boolean mShowShared = true;
    private boolean mShowTrash = true;
    private boolean mShowSmart = true;

    /**
     * Each observer forwards any change to onContentChanged. That reloads at once while the loader
     * is started, and otherwise flags the content as changed for takeContentChanged. The
     * no-argument Handler binds to the constructing thread's Looper, so the loader must be built
     * on a thread that has one, such as the main thread.
     */
    private ContentObserver mNotebookObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    private ContentObserver mNoteObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    private ContentObserver mShortcutObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    private ContentObserver mSmartObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    /**
     * Parses the JSON acl and query columns. A null column string gives a null object.
     */
    private final Gson mGson = new Gson();

    public GenerateNotebooksLoader(Context context) {
        super(context);
    }

    /**
     * Returns this so the setters can be chained when building the loader.
     */
    public GenerateNotebooksLoader setUID(long UID) {
        mUID = UID;
        return this;
    }

    public GenerateNotebooksLoader setShowShared(boolean showShared) {
        mShowShared = showShared;
        return this;
    }

    public GenerateNotebooksLoader setShowTrash(boolean showTrash) {
        mShowTrash = showTrash;
        return this;
    }

    public GenerateNotebooksLoader setShowSmart(boolean showSmart) {
        mShowSmart = showSmart;
        return this;
    }

    /**
     * Runs on a background thread and builds a fresh result list on every call. Each cursor is
     * closed in a finally block, even if a row fails to parse.
     */
    @Override
    public List<Pair<NotebookDao, List<NotebookDao>>> loadInBackground() {
        Cursor c = null;
        NotebookDao nb;
        String objectId;
        String title;
        String stack;
        int preset;
        long owner;
        AclVo acl;
        String aclJson;
        boolean isShortcut;
        List<Pair<NotebookDao, List<NotebookDao>>> all = new ArrayList<>();

        // Orders group headers. A header whose id is shared sorts first and one whose id is trash
        // sorts last; all others sort by title with case-sensitive compareTo. The TreeMap also
        // uses this comparator for key equality, so two ordinary headers with equal titles count
        // as the same key. That is how a freshly built header for a stack finds the group already
        // created for it.
        Comparator<NotebookDao> comparator = (o1, o2) -> {
            if (o1.getNotebookId().equals("shared")) {
                return -1;
            }
            if (o2.getNotebookId().equals("shared")) {
                return 1;
            }
            if (o1.getNotebookId().equals("trash")) {
                return 1;
            }
            if (o2.getNotebookId().equals("trash")) {
                return -1;
            }
            return o1.getTitle().compareTo(o2.getTitle());
        };
        SortedMap<NotebookDao, List<NotebookDao>> m = new TreeMap<>(comparator);
        List<NotebookDao> l;

        // The shared entry is added before any cursor row, so it is the first child of the
        // no-stack group. Its note count is taken for mUID.
        if (mShowShared) {
            NotebookDao nbShared = NotebookDao.createNotebook("shared", "", false, 0, null, "",
                    NoteUtils.getChildNoteCount(getContext(), "shared", mUID), false);

            // Get or create the group list, append to it, then put it back. The same pattern
            // repeats for every group below.
            NotebookDao nbShared_hd = NotebookDao.createNoStackHd();
            l = m.get(nbShared_hd);
            if (l == null) {
                l = new ArrayList<>();
            }
            l.add(nbShared);
            m.put(nbShared_hd, l);
        }

        try {
            // The sort places preset notebooks first, then orders by stack and title ignoring
            // case. Rows are appended to their group in this order, so inside each stack the
            // presets lead and the rest stay alphabetical.
            c = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                    null,
                    "owner = ?",
                    new String[]{Long.toString(mUID)},
                    " case "
                            + " when preset = 1 then 0 "
                            + " else " + "1 "
                            + " end, "
                            + "stack collate nocase asc, title collate nocase asc");
            if (c != null) {
                while (c.moveToNext()) {
                    objectId = c.getString(c.getColumnIndex("object_id"));
                    title = c.getString(c.getColumnIndex("title"));
                    preset = c.getInt(c.getColumnIndex("preset"));
                    owner = c.getLong(c.getColumnIndex("owner"));
                    aclJson = c.getString(c.getColumnIndex("acl"));
                    acl = mGson.fromJson(aclJson, AclVo.class);
                    stack = c.getString(c.getColumnIndex("stack"));
                    // Each row makes its own shortcut lookup and note-count call, so the work
                    // grows with the number of notebooks.
                    isShortcut = NoteUtils.isShortcut(getContext(), ShortcutDao.Category.NOTEBOOK, objectId);

                    // Only a preset value of exactly 1 marks a preset notebook. The note count
                    // uses the row's owner, which equals mUID under this selection.
                    nb = NotebookDao.createNotebook(objectId, title, preset == 1, owner, acl, stack,
                            NoteUtils.getChildNoteCount(getContext(), objectId, owner), isShortcut);

                    // Builds a header for this row's stack. If an equal header is already a key,
                    // the notebook joins that group; otherwise a new group starts.
                    NotebookDao nb_hd = NotebookDao.createStackHd(stack);
                    l = m.get(nb_hd);
                    if (l == null) {
                        l = new ArrayList<>();
                    }
                    l.add(nb);
                    m.put(nb_hd, l);
                }
            }
        } finally {
            IOUtils.closeSilently(c);
        }

        // to make smart notebooks in the NoStack
        if (mShowSmart) {
            // Smart notebooks go to the end of the no-stack group, after whatever the shared entry
            // and earlier rows put there. Nothing is added when the list is empty.
            List<NotebookDao> lSmart = generateSmartNotebooks();
            if (!lSmart.isEmpty()) {
                NotebookDao noStackHeader = NotebookDao.createNoStackHd();
                l = m.get(noStackHeader);
                if (l == null) {
                    l = new ArrayList<>();
                }
                l.addAll(lSmart);
                m.put(noStackHeader, l);
            }
        }

        // The trash entry gets its own header group, with its note count taken for mUID.
        if (mShowTrash) {
            NotebookDao nbTrash = NotebookDao.createNotebook("trash", "", false, 0, null, "",
                    NoteUtils.getChildNoteCount(getContext(), "trash", mUID), false);

            NotebookDao nbTrash_hd = NotebookDao.createTrashHd();
            l = m.get(nbTrash_hd);
            if (l == null) {
                l = new ArrayList<>();
            }
            l.add(nbTrash);
            m.put(nbTrash_hd, l);
        }


        // Iterating the TreeMap yields groups in comparator order. Only groups with at least one
        // child are copied into the result.
        for (Map.Entry<NotebookDao, List<NotebookDao>> entry : m.entrySet()) {
            NotebookDao key = entry.getKey();
            List<NotebookDao> nbs = entry.getValue();
            if (nbs.size() > 0) {
                all.add(new Pair<>(key, nbs));
            }
        }

        return all;
    }

    /**
     * Reads the owner's smart notebooks in case-insensitive title order. Each becomes a
     * NotebookDao flagged as smart, with its stored JSON query turned into a SearchQueryDao.
     */
    private List<NotebookDao> generateSmartNotebooks() {

        List<NotebookDao> lSmart = new ArrayList<>();
        ContentResolver cr = getContext().getContentResolver();

        Cursor cursorSmart = null;
        try {
            String objectId;
            String title;
            long owner;
            AclVo acl;
            boolean isShortcut;
            SmartVo.QueryVo queryVo;

            cursorSmart = cr.query(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, null,
                    "owner = ? ",
                    new String[]{Long.toString(mUID)},
                    "title collate nocase asc");
            if (null != cursorSmart) {
                while (cursorSmart.moveToNext()) {
                    objectId = cursorSmart.getString(cursorSmart.getColumnIndex("object_id"));
                    title = cursorSmart.getString(cursorSmart.getColumnIndex("title"));
                    owner = cursorSmart.getLong(cursorSmart.getColumnIndex("owner"));
                    acl = mGson.fromJson(cursorSmart.getString(cursorSmart.getColumnIndex("acl")), AclVo.class);
                    isShortcut = NoteUtils.isShortcut(getContext(), ShortcutDao.Category.SMART, objectId);
                    queryVo = mGson.fromJson(cursorSmart.getString(cursorSmart.getColumnIndex("query")), SmartVo.QueryVo.class);

                    // Smart notebooks are never preset, have a null stack and carry -1 in place of
                    // a note count.
                    NotebookDao smartNotebookDao = NotebookDao.createNotebook(objectId, title, false, owner, acl, null, -1, isShortcut);
                    smartNotebookDao.setSmartNotebook(true);
                    // Copies every field of the parsed QueryVo, including the tag AND-operator
                    // flag, into the search query.
                    smartNotebookDao.setSearchQueryDao(SearchQueryDao.createSearchQueryDao(
                            queryVo.getParentId(),
                            queryVo.getTag(),
                            queryVo.getMtimeEnd(),
                            queryVo.getMtimeStart(),
                            queryVo.getCtimeEnd(),
                            queryVo.getCtimeStart(),
                            queryVo.getTitle(),
                            queryVo.getKeyword(),
                            queryVo.getTagAndOperatorBoolean()));
                    lSmart.add(smartNotebookDao);
                }
            }
        } finally {
            // Closing in finally means a parse failure inside the loop still releases the cursor.
            IOUtils.closeSilently(cursorSmart);
        }
        return lSmart;
    }

    @Override
    public void deliverResult(List<Pair<NotebookDao, List<NotebookDao>>> data) {
        if (isReset()) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            if (data != null) {
                releaseResources(data);
            }
            return;
        }

        // The previous result is kept so it can be released only after the new one is stored and
        // delivered. Releasing it first would empty lists the client may still be showing.
        List<Pair<NotebookDao, List<NotebookDao>>> oldData = mAll;
        mAll = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            // Clearing happens in place, so a client that kept the old list sees its groups
            // emptied. Clients must switch to each newly delivered result.
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mAll != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mAll);
        }

        // Start watching for changes in the app data.
        ContentResolver cr = getContext().getContentResolver();
        // All four URIs are watched with descendants included, and any change marks the content as
        // changed. Each observer is unregistered first, so a restart does not register it twice.
        cr.unregisterContentObserver(mNotebookObserver);
        cr.registerContentObserver(NoteProvider.CONTENT_URI_NOTEBOOKS, true, mNotebookObserver);
        cr.unregisterContentObserver(mNoteObserver);
        cr.registerContentObserver(NoteProvider.CONTENT_URI_NOTES, true, mNoteObserver);
        cr.unregisterContentObserver(mShortcutObserver);
        cr.registerContentObserver(NoteProvider.CONTENT_URI_SHORTCUTS, true, mShortcutObserver);
        cr.unregisterContentObserver(mSmartObserver);
        cr.registerContentObserver(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, true, mSmartObserver);

        if (takeContentChanged() || mAll == null) {
            // When the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true. If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(List<Pair<NotebookDao, List<NotebookDao>>> data) {
        // The cancelled result never reached the client, so its lists can be cleared here.
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Cancels any running load before the cached data and observers are dropped.
        onStopLoading();

        if (mAll != null) {
            releaseResources(mAll);
            mAll = null;
        }

        ContentResolver cr = getContext().getContentResolver();

        // Each observer is unregistered and then nulled, so no change notification reaches the
        // loader after reset.
        if (mNotebookObserver != null) {
            cr.unregisterContentObserver(mNotebookObserver);
            mNotebookObserver = null;
        }
        if (mNoteObserver != null) {
            cr.unregisterContentObserver(mNoteObserver);
            mNoteObserver = null;
        }
        if (mShortcutObserver != null) {
            cr.unregisterContentObserver(mShortcutObserver);
            mShortcutObserver = null;
        }
        if (mSmartObserver != null) {
            cr.unregisterContentObserver(mSmartObserver);
            mSmartObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with
     * an actively loaded data set.
     */
    private void releaseResources(List<Pair<NotebookDao, List<NotebookDao>>> nbs) {
        // Clear the child lists of every group.
        if (nbs != null) {
            // Only the child lists are cleared; the outer list and the header objects are left as
            // they are.
            for (Pair<NotebookDao, List<NotebookDao>> p : nbs) {
                List<NotebookDao> children = p.second;
                if (children != null) {
                    children.clear();
                }
            }
        }


    }
}
