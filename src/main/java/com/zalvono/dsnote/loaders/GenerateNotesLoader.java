/*
 * Loads the list of notes shown for one notebook, smart notebook, tag or joined view, reading rows
 * from the note content provider on a background thread and turning each row into a NoteDao. The
 * caller picks the view with the chained setters before the loader starts, and loadInBackground
 * reads the sort settings from shared preferences and then dispatches to one query helper per
 * filter. The smart notebook path builds a WHERE clause from a saved JSON query, drawing note ids
 * from tag rows and from a full-text search table. Three content observers mark the loader's
 * content as changed, and the usual start, stop, cancel and reset callbacks keep the one cached
 * result list and those registrations in step.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.daos.NoteDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.FtsMatchParser;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.SmartVo;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.sylib.util.IOUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * All query state lives in the fields set through the setters, so they must be set before the
 * loader starts; loadInBackground reads them on the worker thread and the observers trigger
 * reloads with the same values.
 */
public class GenerateNotesLoader extends AsyncTaskLoader<List<NoteDao>> {
    private static final String TAG = GenerateNotesLoader.class.getSimpleName();

    // SQLite's default limit on bound variables in one statement
    private static final int SQLITE_MAX_VARIABLE_NUMBER = 999;
    /**
     * Slots kept free in the smart notebook query for the single-value criteria: mtime start and
     * end, ctime start and end, title and owner make exactly six. That leaves 999 - 6 = 993
     * placeholders for the id lists, shared in order among parent ids, tag note ids and keyword
     * note ids.
     */
    private static final int RESERVED_SQL_VARIABLES = 6;

    private final Context mContext;
    private final Gson mGson;
    /**
     * Last result handed to the client; it is delivered again on restart, replaced by each new
     * load and cleared on reset.
     */
    private List<NoteDao> mNoteDaos;

    /**
     * Chooses the query branch in loadInBackground; a switch on a null enum throws
     * NullPointerException, so it must be set before the first load.
     */
    private Common.Filter mFilter;
    private String mNotebookId;
    private String mTagId;
    /**
     * Read only by the JOINED filter when no notebook id is set, to match notes by owner.
     */
    private long mUID;

    public GenerateNotesLoader(Context context) {
        super(context);

        mContext = context;
        mGson = new Gson();
    }

    /**
     * Each setter returns this so a caller can configure the loader in one chained expression.
     */
    public GenerateNotesLoader setFilter(Common.Filter filter) {
        mFilter = filter;
        return this;
    }

    public GenerateNotesLoader setNotebookId(String notebookId) {
        mNotebookId = notebookId;
        return this;
    }

    public GenerateNotesLoader setTagId(String tagId) {
        mTagId = tagId;
        return this;
    }

    public GenerateNotesLoader setUID(long uid) {
        mUID = uid;
        return this;
    }

    @Override
    public List<NoteDao> loadInBackground() {

        // Sort settings default to descending by modification time when no preference has been
        // saved.
        SharedPreferences sh = getContext().getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
        int order = sh.getInt("sort_order", Common.ORDER_DESC);
        int type = sh.getInt("sort_type", Common.NOTE_SORT_BY_MTIME);

        // Builds the ORDER BY text from a column and a direction, for example NOTE_SORT_BY_NAME
        // with ORDER_ASC gives "title collate nocase asc". If the order value matches neither
        // constant, the column name stays with no collation or direction, so SQLite sorts
        // ascending.
        String orderBy;
        switch (type) {
            case Common.NOTE_SORT_BY_NAME:
                orderBy = "title";
                break;
            case Common.NOTE_SORT_BY_CTIME:
                orderBy = "ctime";
                break;
            case Common.NOTE_SORT_BY_MTIME:
                orderBy = "mtime";
                break;
            default:
                orderBy = "";
        }

        switch (order) {
            case Common.ORDER_ASC:
                orderBy = orderBy.concat(" collate nocase asc");
                break;
            case Common.ORDER_DESC:
                orderBy = orderBy.concat(" collate nocase desc");
                break;
        }

        List<NoteDao> noteDaos;
        Cursor cursor = null;
        try {
            ContentResolver cr = getContext().getContentResolver();
            // Each branch leaves a cursor or null; a null cursor, as from an empty id, ends in an
            // empty list rather than an error.
            switch (mFilter) {
                case NOTEBOOK:
                    cursor = findNotesFromNotebook(mNotebookId, orderBy);
                    break;
                case SMART_NOTEBOOK:
                    cursor = findNotesFromSmartNotebook(mNotebookId, orderBy);
                    break;
                case TAG:
                    cursor = findNotesFromTag(mTagId, orderBy);
                    break;
                case TAG_WITH_CHILD:
                    cursor = findNotesFromTagWithChild(mTagId, orderBy);
                    break;
                case JOINED:
                    // With no notebook id, the joined view lists this user's own non-empty notes
                    // flagged individual_joined; with an id, it lists every note under that
                    // parent, with no recycle or empty condition.
                    if (TextUtils.isEmpty(mNotebookId)) {
                        String notebookSelection = "owner = ? and individual_joined = ? and empty = ? ";
                        String[] notebookSelectionArgs = new String[] {
                                Long.toString(mUID),
                                "1",
                                "0",
                        };
                        cursor = cr.query(NoteProvider.CONTENT_URI_NOTES, null, notebookSelection, notebookSelectionArgs, orderBy);
                    } else {
                        String listSelection = "parent_id = ? ";
                        String[] listSelectionArgs = new String[] {
                                mNotebookId,
                        };
                        cursor = cr.query(NoteProvider.CONTENT_URI_NOTES, null, listSelection, listSelectionArgs, orderBy);
                    }
                    break;
                case SMART_JOINED:
                    cursor = findNotesFromSmartNotebook(mNotebookId, orderBy);
                    break;
            }

            // A new list is built on every load, so deliverResult can release the previous one
            // without touching this result.
            noteDaos = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("object_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String desc = cursor.getString(cursor.getColumnIndex("desc"));
                    boolean encrypt = cursor.getInt(cursor.getColumnIndex("encrypt")) == 1;
                    long createdAt = cursor.getLong(cursor.getColumnIndex("ctime"));
                    long updatedAt = cursor.getLong(cursor.getColumnIndex("mtime"));
                    boolean recycle = cursor.getInt(cursor.getColumnIndex("recycle")) == 1;
                    String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
                    // Thumb and ACL columns hold JSON and are parsed into value objects for each
                    // row.
                    ThumbVo thumbVo = mGson.fromJson(thumb, ThumbVo.class);
                    String notebookId = cursor.getString(cursor.getColumnIndex("parent_id"));
                    long owner = cursor.getLong(cursor.getColumnIndex("owner"));
                    String aclJson = cursor.getString(cursor.getColumnIndex("acl"));
                    AclVo aclVo = mGson.fromJson(aclJson, AclVo.class);
                    String perm = cursor.getString(cursor.getColumnIndex("perm"));
                    String sourceUrl = cursor.getString(cursor.getColumnIndex("source_url"));

                    NoteDao noteDao = NoteDao.createNoteDao(
                            id,
                            title,
                            desc,
                            encrypt,
                            createdAt,
                            updatedAt,
                            recycle,
                            -1,
                            thumbVo,
                            notebookId,
                            false,
                            owner,
                            aclVo,
                            perm,
                            sourceUrl
                    );
                    // Notes reached through a smart notebook take that notebook's id and
                    // permission instead of their own, so the later handling of a note refers back
                    // to the smart notebook. The permission is looked up again for every row, but
                    // the id is the same each time.
                    if (mFilter == Common.Filter.SMART_NOTEBOOK || mFilter == Common.Filter.SMART_JOINED) {
                        noteDao.setFromSmartNotebook(true);
                        noteDao.setPerm(getSmartNotebookPerm(mNotebookId));
                        noteDao.setNotebookId(mNotebookId);
                    }
                    noteDaos.add(noteDao);
                }
            }
        } finally {
            // Runs even when parsing a row throws, so the cursor opened by any branch is closed.
            IOUtils.closeSilently(cursor);
        }

        return noteDaos;
    }

    /**
     * Maps the virtual notebook ids "allNotes", "shared", "joined" and "trash" to their own
     * selections and treats any other value as a real parent notebook id. Only non-empty,
     * non-deleted notes are listed, except that the trash view shows recycled notes of any owner.
     * The returned cursor is left open for the caller to close.
     */
    private Cursor findNotesFromNotebook(String notebookId, String orderBy) {
        if (TextUtils.isEmpty(notebookId)) {
            return null;
        }

        // Ownership here is tested against the linked account's uid, not mUID.
        long uid = NetUtils.getLinkedUID(getContext());

        String selection = null;
        String[] selectionArgs = null;

        switch (notebookId) {
            case "allNotes":
                selection = "recycle = ? and owner = ? and empty = ?";
                selectionArgs = new String[] {
                        "0",
                        Long.toString(uid),
                        "0",
                };
                break;
            case "shared":
                selection = "individual_shared = ? and owner = ? and recycle = ? and empty = ?";
                selectionArgs = new String[] {
                        "1",
                        Long.toString(uid),
                        "0",
                        "0",
                };
                break;
            case "joined":
                selection = "owner != ? and recycle = ? and empty = ?";
                selectionArgs = new String[]{
                        Long.toString(uid),
                        "0",
                        "0",
                };
                break;
            case "trash":
                selection = "recycle = ? and empty = ?";
                selectionArgs = new String[] {
                        "1",
                        "0",
                };
                break;
            default:
                selection = "parent_id = ? and recycle = ? and empty = ?";
                selectionArgs = new String[] {
                        mNotebookId,
                        "0",
                        "0",
                };
        }

        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = cr.query(NoteProvider.CONTENT_URI_NOTES, null, selection, selectionArgs, orderBy);

        return cursor;
    }

    /**
     * Reads the owner and the JSON query of one smart notebook, turns each criterion present into
     * a parenthesised clause joined with "and", and appends an owner condition. Id lists go first
     * and take from a shared budget of 993 placeholders, so later lists get whatever the earlier
     * ones left. The note cursor is returned open to loadInBackground, which closes it.
     */
    private Cursor findNotesFromSmartNotebook(String smartBookId, String orderBy) {
        if (TextUtils.isEmpty(smartBookId)) {
            return null;
        }

        Cursor cursor = null;
        Cursor noteCursor = null;
        try {
            ContentResolver cr = getContext().getContentResolver();

            String selection = "object_id = ? ";
            String[] selectionArgs = new String[] {
                    smartBookId,
            };

            String[] projection = new String[] {
                    "owner",
                    "query",
            };

            // Only the first matching smart notebook row is used.
            cursor = cr.query(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long owner = cursor.getLong(cursor.getColumnIndex("owner"));
                    String queryStr = cursor.getString(cursor.getColumnIndex("query"));
                    SmartVo.QueryVo queryVo = mGson.fromJson(queryStr, SmartVo.QueryVo.class);

                    StringBuilder sb = new StringBuilder();
                    List<String> qArgs = new ArrayList<>();

                    // parentId
                    List<String> parentId = CollectionUtils.limit(queryVo.getParentId(), SQLITE_MAX_VARIABLE_NUMBER - RESERVED_SQL_VARIABLES);
                    // Parent ids are ORed together, for example ["a", "b"] gives " ( parent_id = ?
                    // or parent_id = ?  ) " with the two ids bound in order.
                    if (parentId != null && !parentId.isEmpty()) {
                        boolean isFirst = true;
                        sb.append(" ( ");
                        for (String str : parentId) {
                            if (isFirst) {
                                isFirst = false;
                            } else {
                                sb.append(" or ");
                            }
                            sb.append("parent_id = ? ");
                            qArgs.add(str);
                        }
                        sb.append(" ) ");
                    }

                    // tag
                    List<String> tag = CollectionUtils.limit(findNoteIdsFromTags(queryVo.getTag(), queryVo.getTagAndOperatorBoolean()), SQLITE_MAX_VARIABLE_NUMBER - RESERVED_SQL_VARIABLES - qArgs.size());
                    // Null means the query names no tags, so there is no tag clause. An empty list
                    // means tags were named but no note carries them, and "( 0 )" is emitted,
                    // which is false in SQLite and so matches no row.
                    if (tag != null) {
                        if (sb.length() != 0) {
                            sb.append(" and ");
                        }

                        boolean isFirst = true;
                        sb.append(" ( ");
                        if (tag.isEmpty()) {
                            sb.append("0 ");
                        }
                        for (String str : tag) {
                            if (isFirst) {
                                isFirst = false;
                            } else {
                                sb.append(" or ");
                            }
                            sb.append("object_id = ? ");
                            qArgs.add(str);
                        }
                        sb.append(" ) ");
                    }

                    // mtimeStart
                    Long mtimeStart = queryVo.getMtimeStart();
                    // Time bounds are strict comparisons, so a note whose mtime equals the bound
                    // is excluded; the ctime bounds below work the same way.
                    if (mtimeStart != null) {
                        if (sb.length() != 0) {
                            sb.append(" and ");
                        }
                        sb.append(" ( ");
                        sb.append("mtime > ? ");
                        sb.append(" ) ");
                        qArgs.add(Long.toString(mtimeStart));
                    }

                    // mtimeEnd
                    Long mtimeEnd = queryVo.getMtimeEnd();
                    if (mtimeEnd != null) {
                        if (sb.length() != 0) {
                            sb.append(" and ");
                        }
                        sb.append(" ( ");
                        sb.append("mtime < ? ");
                        sb.append(" ) ");
                        qArgs.add(Long.toString(mtimeEnd));
                    }

                    // ctimeStart
                    Long ctimeStart = queryVo.getCtimeStart();
                    if (ctimeStart != null) {
                        if (sb.length() != 0) {
                            sb.append(" and ");
                        }
                        sb.append(" ( ");
                        sb.append("ctime > ? ");
                        sb.append(" ) ");
                        qArgs.add(Long.toString(ctimeStart));
                    }

                    // ctimeEnd
                    Long ctimeEnd = queryVo.getCtimeEnd();
                    if (ctimeEnd != null) {
                        if (sb.length() != 0) {
                            sb.append(" and ");
                        }
                        sb.append(" ( ");
                        sb.append("ctime < ? ");
                        sb.append(" ) ");
                        qArgs.add(Long.toString(ctimeEnd));
                    }

                    // title
                    String title = queryVo.getTitle();
                    // The title is matched as a substring by wrapping it in %; any % or _ inside
                    // the title also act as LIKE wildcards.
                    if (!TextUtils.isEmpty(title)) {
                        if (sb.length() != 0) {
                            sb.append(" and ");
                        }
                        sb.append(" ( ");
                        sb.append("title like ? ");
                        sb.append(" ) ");
                        qArgs.add("%" + title + "%");
                    }

                    // keyword
                    List<String> keyword = CollectionUtils.limit(findNoteIdsFromKeyword(queryVo.getKeyword()), SQLITE_MAX_VARIABLE_NUMBER - RESERVED_SQL_VARIABLES - qArgs.size());
                    // Keyword hits from the full-text table follow the same null and empty rules
                    // as the tag list, using whatever placeholder budget the earlier clauses left.
                    if (keyword != null) {
                        if (sb.length() != 0) {
                            sb.append(" and ");
                        }
                        boolean isFirst = true;
                        sb.append(" ( ");
                        if (keyword.isEmpty()) {
                            sb.append("0 ");
                        }
                        for (String str : keyword) {
                            if (isFirst) {
                                isFirst = false;
                            } else {
                                sb.append(" or ");
                            }
                            sb.append("object_id = ? ");
                            qArgs.add(str);
                        }
                        sb.append(" ) ");
                    }

                    // A note query runs only when some value was bound. A smart notebook with no
                    // criteria, or whose only clause is an empty "( 0 )" tag or keyword match,
                    // yields a null cursor and so an empty list. concatenateWhere wraps both parts
                    // in parentheses and joins them with AND, and the owner value is appended last
                    // to match the trailing placeholder.
                    if (!qArgs.isEmpty()) {
                        String newSelection = DatabaseUtils.concatenateWhere(sb.toString(), "owner = ? ");
                        Log.d(TAG, "selection: " + newSelection);
                        String[] newSelectionArgs = DatabaseUtils.appendSelectionArgs(
                                qArgs.toArray(new String[qArgs.size()]),
                                new String[] {
                                        Long.toString(owner),
                                }
                        );

                        noteCursor = cr.query(NoteProvider.CONTENT_URI_NOTES, null, newSelection, newSelectionArgs, orderBy);
                    }
                }
            }
        } finally {
            // Only the smart notebook cursor is closed here; noteCursor is returned open.
            IOUtils.closeSilently(cursor);
        }

        return noteCursor;
    }

    /**
     * Loads the first tag row whose tag_id matches and selects the notes listed in its JSON
     * "items" array by ORed object_id conditions. Only note ids are bound, so the full 999 limit
     * is passed to CollectionUtils.limit. The returned cursor is left open for the caller.
     */
    private Cursor findNotesFromTag(String tagId, String orderBy) {
        if (TextUtils.isEmpty(tagId)) {
            return null;
        }

        String orderByTag = "title collate nocase asc";
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = null;
        Cursor tagCursor = cr.query(NoteProvider.CONTENT_URI_TAGS, null, "tag_id = ? ", new String[]{tagId}, orderByTag);
        if (tagCursor != null) {
            try {
                if (tagCursor.moveToFirst()) {
                    String itemStr = tagCursor.getString(tagCursor.getColumnIndex("items"));
                    Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                    List<String> items = mGson.fromJson(itemStr, listType);

                    StringBuilder sb = new StringBuilder();
                    List<String> sqArgs = new ArrayList<>();
                    final List<String> noteIds = CollectionUtils.limit(items, SQLITE_MAX_VARIABLE_NUMBER);
                    for (String noteId : noteIds) {
                        if (sb.length() != 0) {
                            sb.append(" or ");
                        }

                        sb.append("object_id = ? ");
                        sqArgs.add(noteId);
                    }
                    // An empty items list leaves the selection empty, so no query is run.
                    String selection = sb.toString();
                    String[] selectionArgs = sqArgs.toArray(new String[sqArgs.size()]);
                    cursor = sqArgs.isEmpty() ? null : cr.query(NoteProvider.CONTENT_URI_NOTES, null, selection, selectionArgs, orderBy);
                }
            } finally {
                tagCursor.close();
            }
        }
        return cursor;
    }

    /**
     * Collects note ids from the tag itself and from every tag whose id falls under it, then
     * queries those notes in one statement. The child pattern drops the last suffix-length
     * characters of tagId and adds "/%"; for a suffix of length 2, "abcXY" becomes "abc/%". tagId
     * must be at least as long as the suffix, or substring throws.
     */
    private Cursor findNotesFromTagWithChild(String tagId, String orderBy) {
        if (TextUtils.isEmpty(tagId)) {
            return null;
        }

        String defaultTagId = Utils.getTagIdSuffix(getContext());
        defaultTagId = tagId.substring(0, tagId.length() - defaultTagId.length()) + "/%";

        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor;

        StringBuilder sb = new StringBuilder();
        List<String> sqArgs = new ArrayList<>();

        // self tag
        String orderBySelfTag = "title collate nocase asc";
        cursor = null;
        try {
            cursor = cr.query(NoteProvider.CONTENT_URI_TAGS, null, "tag_id = ? ", new String[]{tagId}, orderBySelfTag);
            if (cursor != null && cursor.moveToFirst()) {
                String itemStr = cursor.getString(cursor.getColumnIndex("items"));
                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                List<String> items = mGson.fromJson(itemStr, listType);

                // The 999 cap counts ids from the tag and its children together; duplicates are
                // not removed, so a note listed under several tags takes one slot for each
                // listing.
                for (String noteId : items) {
                    if (sqArgs.size() >= SQLITE_MAX_VARIABLE_NUMBER) {
                        break;
                    }

                    if (sb.length() != 0) {
                        sb.append(" or ");
                    }

                    sb.append("object_id = ? ");
                    sqArgs.add(noteId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // child tags
        String orderByDefaultTag = "title collate nocase asc";
        cursor = null;
        try {
            // Child tag rows are read in title order, so when the cap is reached the ids of later
            // titles are the ones dropped.
            cursor = cr.query(NoteProvider.CONTENT_URI_TAGS, null, "tag_id LIKE ? ", new String[]{defaultTagId}, orderByDefaultTag);
            while (cursor != null && cursor.moveToNext()) {
                // Stops reading further child rows once the placeholder budget is used up.
                if (sqArgs.size() >= SQLITE_MAX_VARIABLE_NUMBER) {
                    break;
                }

                String itemStr = cursor.getString(cursor.getColumnIndex("items"));
                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                List<String> items = mGson.fromJson(itemStr, listType);

                for (String noteId : items) {
                    if (sqArgs.size() >= SQLITE_MAX_VARIABLE_NUMBER) {
                        break;
                    }

                    if (sb.length() != 0) {
                        sb.append(" or ");
                    }

                    sb.append("object_id = ? ");
                    sqArgs.add(noteId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // If neither the tag nor any child contributed ids the selection is empty, and no query
        // is run.
        String selection = sb.toString();
        String[] selectionArgs = sqArgs.toArray(new String[sqArgs.size()]);

        cursor = sqArgs.isEmpty() ? null : cr.query(NoteProvider.CONTENT_URI_NOTES, null, selection, selectionArgs, orderBy);

        return cursor;
    }

    /**
     * Puts spaces at every boundary between a digit and a non-digit, between a CJK ideograph and a
     * lowercase letter or digit, and between two adjacent ideographs, so the full-text tokens line
     * up; "ab12" becomes "ab 12" and "中文" becomes "中 文". Uppercase letters next to an ideograph
     * are not separated. The spaced text is then turned into the MATCH expression by
     * FtsMatchParser.
     */
    private String composeQueryString(String query) {
        String result = query
                .replaceAll("(?<=[^0-9])(?=[0-9])|(?<=[0-9])(?=[^0-9])", " ")
                .replaceAll("(?<=\\p{InCJKUnifiedIdeographs})(?=[a-z0-9])", " ")
                .replaceAll("(?<=[a-z0-9])(?=\\p{InCJKUnifiedIdeographs})", " ")
                .replaceAll("(?<=\\p{InCJKUnifiedIdeographs})(?=\\p{InCJKUnifiedIdeographs})", " ");

        result = FtsMatchParser.getMatchQuery(mContext, result);

        Log.i(TAG, "query: " + result);

        return result;
    }

    /**
     * Returns null when no tags are given, so the caller adds no tag clause; otherwise it returns
     * the note ids of tags matched by exact title, combined by AND or OR. Both the owned and the
     * joined tag tables are searched with the same selection.
     */
    private List<String> findNoteIdsFromTags(List<String> tags, boolean and) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }

        // A TreeSet keeps the ids unique and sorted in the returned list.
        Set<String> noteIds = new TreeSet<>();

        StringBuilder sb = new StringBuilder();
        List<String> sqArgs = new ArrayList<>();
        for (String title : tags) {
            if (sb.length() != 0) {
                sb.append(" or ");
            }

            sb.append("title = ? ");
            sqArgs.add(title);
        }
        String selection = sb.toString();
        String[] selectionArgs = sqArgs.toArray(new String[sqArgs.size()]);

        Uri[] uris = new Uri[] {
                NoteProvider.CONTENT_URI_TAGS,
                NoteProvider.CONTENT_URI_JOINED_TAGS
        };

        Cursor cursor = null;
        // An owned and a joined tag with the same title are one tag, so their items are merged
        // per title before the titles are combined.
        Map<String, Set<String>> itemsByTitle = new HashMap<>();
        for (Uri uri : uris) {
            try {
                cursor = getContext().getContentResolver().query(uri, null, selection, selectionArgs, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String itemStr = cursor.getString(cursor.getColumnIndex("items"));
                        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                        List<String> items = mGson.fromJson(itemStr, listType);

                        Set<String> titleItems = itemsByTitle.get(title);
                        if (titleItems == null) {
                            titleItems = new TreeSet<>();
                            itemsByTitle.put(title, titleItems);
                        }
                        titleItems.addAll(items);
                    }
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }

        // The first tag seeds the set; later tags either intersect with it for AND mode or add to
        // it for OR mode.
        boolean isFirst = true;
        // HashMap order is arbitrary, but union and intersection give the same set in any order. A
        // requested title with no tag row is absent from the map and so does not narrow an AND
        // result; if no title matched at all, the result is an empty list.
        for (Set<String> items : itemsByTitle.values()) {
            if (isFirst) {
                noteIds.addAll(items);
                isFirst = false;
            } else if (and) {
                noteIds.retainAll(items);
            } else {
                noteIds.addAll(items);
            }
        }

        return new ArrayList<>(noteIds);
    }

    /**
     * Returns null for an empty keyword, meaning no keyword clause, and otherwise the unique
     * sorted ids of the notes whose search_keys match the composed full-text query. No hits give
     * an empty list, which the caller turns into "( 0 )".
     */
    private List<String> findNoteIdsFromKeyword(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }

        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor;

        Set<String> noteIds = new TreeSet<>();
        String selection = "search_keys match ? ";
        String[] selectionArgs = new String[] {
                composeQueryString(keyword),
        };
        cursor = cr.query(SearchProvider.CONTENT_URI_SEARCHES, null, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String objId = cursor.getString(cursor.getColumnIndex("ref_object_id"));
                noteIds.add(objId);
            }

            cursor.close();
        }

        return new ArrayList<>(noteIds);
    }

    /**
     * Falls back to "ro" when the smart notebook row or its cursor is missing.
     */
    private String getSmartNotebookPerm(String smartId) {
        String perm = "ro";
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = cr.query(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS,
                new String[] {"perm"}, "object_id = ? ",
                new String[] {smartId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                perm = cursor.getString(cursor.getColumnIndex("perm"));
            }
            cursor.close();
        }
        return perm;
    }

    /**
     * On reset the incoming list is discarded at once. Otherwise it becomes the cache, is passed
     * on only while started, and the previous list is cleared after the new one is delivered, so a
     * client must not keep using an old list.
     */
    @Override
    public void deliverResult(List<NoteDao> data) {
        if (isReset()) {
            releaseResources(data);
            return;
        }
        List<NoteDao> oldNoteDaos = mNoteDaos;
        mNoteDaos = data;

        // if loader is started, can deliver result to client
        if (isStarted()) {
            super.deliverResult(mNoteDaos);
        }

        if (oldNoteDaos != null && oldNoteDaos != mNoteDaos) {
            releaseResources(oldNoteDaos);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is handed back right away on restart, before any reload.
        if (mNoteDaos != null) {
            deliverResult(mNoteDaos);
        }

        // Observers are registered on every start; registering the same observer again would add
        // a duplicate, so the previous registrations are removed first.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getContext().getContentResolver().unregisterContentObserver(mFileObserver);
        getContext().getContentResolver().unregisterContentObserver(mShortcutObserver);
        // notifyForDescendants is true, so a change to any URI under these three trees also
        // reports a change.
        getContext().getContentResolver().registerContentObserver(NoteProvider.CONTENT_URI_NOTES, true, mObserver);
        getContext().getContentResolver().registerContentObserver(NoteProvider.CONTENT_URI_FILES, true, mFileObserver);
        getContext().getContentResolver().registerContentObserver(NoteProvider.CONTENT_URI_SHORTCUTS, true, mShortcutObserver);

        // Reloads when an observer fired while the loader was stopped, or when nothing has been
        // loaded yet.
        if (takeContentChanged() || mNoteDaos == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // An in-flight load that is cancelled reaches onCanceled instead of deliverResult.
        cancelLoad();
    }

    @Override
    public void onCanceled(List<NoteDao> data) {
        super.onCanceled(data);

        // A result from a cancelled load is never delivered, so it is cleared here.
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancels any running load before dropping the cache and unregistering the observers, and
        // nulls each observer field after unregistering it.
        onStopLoading();

        if (mNoteDaos != null) {
            releaseResources(mNoteDaos);
        }
        mNoteDaos = null;

        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }

        if (mFileObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mFileObserver);
            mFileObserver = null;
        }

        if (mShortcutObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mShortcutObserver);
            mShortcutObserver = null;
        }
    }

    /**
     * Clears the list in place, so every holder of that list sees it empty afterwards.
     */
    private void releaseResources(List<NoteDao> data) {
        if (data != null) {
            data.clear();
        }
    }

    /**
     * Created with the Looper of the thread that builds the loader, so onChange runs on that
     * thread. onContentChanged forces a load while started and otherwise marks the content changed
     * for takeContentChanged in onStartLoading.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            // Keeps the default behaviour for notifications this observer triggers itself.
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    /**
     * Changes to files reload the note list in the same way as note changes.
     */
    private ContentObserver mFileObserver = new ContentObserver(new Handler()) {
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
     * Changes to shortcuts also reload the note list through onContentChanged.
     */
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
}
