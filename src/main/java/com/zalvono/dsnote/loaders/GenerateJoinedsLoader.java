/*
 * Builds the list of notebooks owned by accounts other than the linked one, grouped under one
 * stack header per owner, and reloads it whenever notes, notebooks or smart notebooks change.
 * loadInBackground makes three passes that all feed one sorted map keyed by header: an
 * all-joined-notes entry for each other owner found among the notes, each of their notebooks, and
 * each of their smart notebooks. Groups that end up non-empty are then copied out in map order.
 * The three observers registered in onStartLoading call onContentChanged, which triggers a fresh
 * load while started. The last delivered list is cached in mAll for restarts, and lists that are
 * replaced or discarded have their inner lists cleared.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.daos.SearchQueryDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.SmartVo;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class GenerateJoinedsLoader extends AsyncTaskLoader<List<Pair<NotebookDao, List<NotebookDao>>>> {

    /**
     * Last result passed to deliverResult; onStartLoading delivers it again, and it is cleared
     * when replaced or on reset.
     */
    private List<Pair<NotebookDao, List<NotebookDao>>> mAll;

    /**
     * Posts to a Handler on the thread that builds the loader. onContentChanged forces a load
     * while started, and otherwise marks the content changed for the next onStartLoading.
     */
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

    /**
     * Same behaviour as mNoteObserver, registered on the notebooks URI.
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

    /**
     * Same behaviour again, registered on the smart notebooks URI.
     */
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
     * Parses the acl and query JSON columns of the rows read below.
     */
    private final Gson mGson = new Gson();

    public GenerateJoinedsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Pair<NotebookDao, List<NotebookDao>>> loadInBackground() {

        // Every query in this load excludes rows owned by this id, so only other owners' content
        // is gathered.
        long uid = NetUtils.getLinkedUID(getContext());
        List<Pair<NotebookDao, List<NotebookDao>>> result = new ArrayList<>();

        // "joined_" entries first, then regular before smart notebooks, then by title
        SortedMap<NotebookDao, List<NotebookDao>> allMap = new TreeMap<>((lhs, rhs) -> {
            // The map groups keys by this comparator, not by equals. Two headers that compare as 0
            // (both regular or both smart, with equal titles) share one list, so repeated
            // createStackHd calls for the same owner name land in one group.
            if (lhs.getNotebookId().startsWith("joined_")) {
                return -1;
            } else if (rhs.getNotebookId().startsWith("joined_")) {
                return 1;
            } else if (lhs.isSmartNotebook() ^ rhs.isSmartNotebook()) {
                return !lhs.isSmartNotebook() ? 1 : -1;
            } else {
                // Titles compare case-sensitively here, even though the queries sort with nocase.
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        Cursor cursor = null;
        try {
            // The TreeSet drops repeated owners and keeps them in ascending numeric order; for
            // example, notes owned by 7, 3, 7 give {3, 7}.
            Set<Long> ownerIds = new TreeSet<>();
            cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                    new String[]{"owner"},
                    "owner != ? ",
                    new String[]{Long.toString(uid)},
                    "owner collate nocase asc, title collate nocase asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long ownerId = cursor.getLong(cursor.getColumnIndex("owner"));
                    ownerIds.add(ownerId);
                }
            }

            // Each distinct owner gets a header whose list starts with its all-joined-notes entry,
            // so this entry comes before that owner's notebooks.
            for (long ownerId : ownerIds) {
                NotebookDao selectAllJoinedNotebook = createIndividualJoinedNotes(ownerId);
                if (selectAllJoinedNotebook != null) {
                    String ownerName = NetUtils.getOwnerName(getContext(), ownerId);
                    NotebookDao stackNotebook = NotebookDao.createStackHd(ownerName, ownerId);

                    // Fetching the list before putting it appends to an existing group instead of
                    // replacing it; the two passes below use the same pattern.
                    List<NotebookDao> notebooks = allMap.get(stackNotebook);
                    if (notebooks == null) {
                        notebooks = new ArrayList<>();
                    }
                    notebooks.add(selectAllJoinedNotebook);
                    allMap.put(stackNotebook, notebooks);
                }
            }
        } finally {
            // Closes the owner cursor before the same variable is reused for the notebook query.
            IOUtils.closeSilently(cursor);
        }

        try {
            cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS, null,
                    "owner != ? ",
                    new String[]{Long.toString(uid)},
                    "owner collate nocase asc, title collate nocase asc");
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    long owner = cursor.getLong(cursor.getColumnIndex("owner"));
                    int preset = cursor.getInt(cursor.getColumnIndex("preset"));
                    String aclJson = cursor.getString(cursor.getColumnIndex("acl"));

                    // These notebooks get an empty stack and both boolean flags false. The note
                    // count comes from a separate lookup for each notebook.
                    NotebookDao notebook = NotebookDao.createNotebook(objectId, title, false, owner,
                            mGson.fromJson(aclJson, AclVo.class), "",
                            NoteUtils.getChildNoteCount(getContext(), objectId, owner), false);

                    // A preset notebook with no title shows the localized default name. Any other
                    // title is kept as is, including an empty one on a non-preset notebook.
                    if (preset == 1 && TextUtils.isEmpty(title)) {
                        notebook.setTitle(getContext().getString(R.string.default_notebook));
                    } else {
                        notebook.setTitle(title);
                    }

                    String ownerName = NetUtils.getOwnerName(getContext(), owner);
                    NotebookDao stackNotebook = NotebookDao.createStackHd(ownerName, owner);

                    List<NotebookDao> notebooks = allMap.get(stackNotebook);
                    if (notebooks == null) {
                        notebooks = new ArrayList<>();
                    }
                    notebooks.add(notebook);
                    allMap.put(stackNotebook, notebooks);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // Smart notebooks are added last, so within a group they follow the joined entry and the
        // regular notebooks in list order.
        List<NotebookDao> smartNotebooks = generateJoinedSmartNotebooks();
        for (NotebookDao smartNotebook : smartNotebooks) {
            // Groups by the owner stored on the smart notebook, read back through getUid.
            long owner = smartNotebook.getUid();
            String ownerName = NetUtils.getOwnerName(getContext(), owner);
            NotebookDao stackNotebook = NotebookDao.createStackHd(ownerName, owner);

            List<NotebookDao> notebooks = allMap.get(stackNotebook);
            if (notebooks == null) {
                notebooks = new ArrayList<>();
            }
            notebooks.add(smartNotebook);
            allMap.put(stackNotebook, notebooks);
        }

        Set<Map.Entry<NotebookDao, List<NotebookDao>>> allSet = allMap.entrySet();
        for (Map.Entry<NotebookDao, List<NotebookDao>> all : allSet) {
            NotebookDao stackNotebook = all.getKey();
            List<NotebookDao> notebooks = all.getValue();
            // Only headers whose list holds at least one notebook reach the result.
            if (notebooks.size() > 0) {
                result.add(new Pair<>(stackNotebook, notebooks));
            }
        }
        return result;
    }

    /**
     * Counts the owner's notes flagged individual_joined that are not empty, and wraps the count
     * in an entry whose id is "joined_" followed by the owner. Returns null when the cursor is
     * missing or has no row; if a row comes back, an entry is made even when the count is 0.
     */
    private NotebookDao createIndividualJoinedNotes(long owner) {
        NotebookDao notebook = null;

        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                    new String[]{"count(*) as count"},
                    "owner = ? and individual_joined = ? and empty = ? ",
                    new String[]{Long.toString(owner), "1", "0"},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);

                notebook = NotebookDao.createNotebook("joined_" + owner,
                        getContext().getString(R.string.all_joined_notes), false, owner, null,
                        "", count, false);
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
        return notebook;
    }

    /**
     * Makes one smart notebook per row owned by another account, flagged as smart and carrying a
     * search query rebuilt from the row's query JSON. Unlike regular notebooks, the stack is null,
     * the count is -1, and the last flag comes from the SMART shortcut category.
     */
    private List<NotebookDao> generateJoinedSmartNotebooks() {
        List<NotebookDao> smartNotebooks = new ArrayList<>();

        Cursor cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS,
                null,
                "owner != ? ",
                new String[]{Long.toString(NetUtils.getLinkedUID(getContext()))},
                null);

        if (cursor != null) {
            NotebookDao notebook;

            while (cursor.moveToNext()) {
                String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                long owner = cursor.getLong(cursor.getColumnIndex("owner"));
                String aclJson = cursor.getString(cursor.getColumnIndex("acl"));
                AclVo aclVo = mGson.fromJson(aclJson, AclVo.class);
                boolean isShortcutSmart = NoteUtils.isShortcut(getContext(), ShortcutDao.Category
                        .SMART, objectId);

                String queryJson = cursor.getString(cursor.getColumnIndex("query"));
                SmartVo.QueryVo queryVo = mGson.fromJson(queryJson, SmartVo.QueryVo.class);

                notebook = NotebookDao.createNotebook(objectId, title, false, owner, aclVo,
                        null, -1, isShortcutSmart);
                notebook.setSmartNotebook(true);
                // The query fields are passed in this order: parent id, tag, mtime end then start,
                // ctime end then start, title, keyword, and the tag AND flag.
                notebook.setSearchQueryDao(SearchQueryDao.createSearchQueryDao(queryVo.getParentId
                                (), queryVo.getTag(), queryVo.getMtimeEnd(),
                        queryVo.getMtimeStart(), queryVo.getCtimeEnd(), queryVo.getCtimeStart(),
                        queryVo.getTitle(), queryVo.getKeyword(), queryVo
                                .getTagAndOperatorBoolean()));
                smartNotebooks.add(notebook);


            }
            cursor.close();
        }
        return smartNotebooks;
    }

    /**
     * If the loader is reset, the new data is cleared and dropped. Otherwise it replaces mAll and
     * reaches the client only while started. The previous list, if it is a different object, is
     * cleared after the new one has been delivered.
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

    @Override
    protected void onStartLoading() {

        if (mAll != null) {
            deliverResult(mAll);
        }

        // Unregistering first stops repeated starts from registering the same observer twice. The
        // true argument also watches descendant URIs.
        ContentResolver resolver = getContext().getContentResolver();
        resolver.unregisterContentObserver(mNoteObserver);
        resolver.unregisterContentObserver(mNotebookObserver);
        resolver.unregisterContentObserver(mSmartObserver);
        resolver.registerContentObserver(NoteProvider.CONTENT_URI_NOTES, true, mNoteObserver);
        resolver.registerContentObserver(NoteProvider.CONTENT_URI_NOTEBOOKS, true,
                mNotebookObserver);
        resolver.registerContentObserver(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, true,
                mSmartObserver);

        // A load runs when a change arrived while stopped or when nothing has been loaded yet;
        // otherwise the cached result delivered above is kept.
        if (takeContentChanged() || mAll == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancelling a running load sends its result to onCanceled instead of deliverResult.
        cancelLoad();
    }

    @Override
    public void onCanceled(List<Pair<NotebookDao, List<NotebookDao>>> data) {
        super.onCanceled(data);
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        // Stops any load, clears the cached result and unregisters all three observers. Each
        // observer is set to null, so a second reset skips it.
        super.onReset();

        onStopLoading();

        if (mAll != null) {
            releaseResources(mAll);
            mAll = null;
        }

        ContentResolver resolver = getContext().getContentResolver();
        if (mNoteObserver != null) {
            resolver.unregisterContentObserver(mNoteObserver);
            mNoteObserver = null;
        }

        if (mNotebookObserver != null) {
            resolver.unregisterContentObserver(mNotebookObserver);
            mNotebookObserver = null;
        }

        if (mSmartObserver != null) {
            resolver.unregisterContentObserver(mSmartObserver);
            mSmartObserver = null;
        }
    }

    /**
     * Empties each group's inner list in place; the outer list and its headers are left untouched.
     */
    private void releaseResources(List<Pair<NotebookDao, List<NotebookDao>>> data) {
        if (data != null) {

            for (Pair<NotebookDao, List<NotebookDao>> list : data) {
                if (list.second != null) {
                    list.second.clear();
                }
            }
        }
    }
}
