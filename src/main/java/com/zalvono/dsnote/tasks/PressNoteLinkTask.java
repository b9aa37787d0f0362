/*
 * Decides whether a tapped note link can be opened. It returns true only when the target note
 * exists locally and, for a link into another owner's smart notebook, when the note still meets
 * that notebook's saved query. doNetworkAction takes the owner UID from the note id prefix and
 * calls isNoteExist. For the cross-owner smart case it also calls checkSmart, which reads the
 * stored query and passes it to checkQuery. checkQuery tests folder, tags, time ranges and title
 * against the note row, then hands off to containsKeyword for a full-text search. mNoteLinkUID is
 * set in doNetworkAction before isNoteExist reads it.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.daos.NoteLinkDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.utils.FtsMatchParser;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.SmartVo;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.util.IOUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PressNoteLinkTask extends NetworkTask<Void, Void, Boolean> {
    private static final String TAG = PressNoteLinkTask.class.getSimpleName();

    private final Context mContext;

    private final NoteLinkDao mNoteLinkDao;

    /**
     * The signed-in user's linked UID, read once at construction. It is compared with the note's
     * owner UID to tell the user's own notes from cross-shared ones.
     */
    private final long mLinkedUID;

    private long mNoteLinkUID;

    private final Gson mGson;

    public PressNoteLinkTask(Context context, NoteLinkDao dao) {
        mContext = context;
        mNoteLinkDao = dao;

        mLinkedUID = NetUtils.getLinkedUID(context);
        mGson = new Gson();
    }

    @Override
    protected Boolean doNetworkAction() throws IOException {
        String notebookId = mNoteLinkDao.getNotebookId();
        boolean isSmartNotebook = mNoteLinkDao.isSmartNotebook();
        String noteId = mNoteLinkDao.getNoteId();
        mNoteLinkUID = getNoteLinkUID(noteId);

        // Only an empty or all-underscore id gives -1; a non-numeric prefix falls back to the
        // linked UID instead.
        if (mNoteLinkUID < 0) {
            return false;
        }

        // inRecycle is false, so a note in the recycle bin counts as missing.
        if (!isNoteExist(isSmartNotebook, notebookId, noteId, false)) {
            return false; // note is not exist
        }

        // The saved query is checked again only when the owner differs and the notebook is smart;
        // in every other case a present note passes.
        if (mLinkedUID != mNoteLinkUID && isSmartNotebook) {
            // check whether note is in smart notebook if it's cross shared NS
            return checkSmart();
        } else {
            return true;
        }
    }

    private boolean checkSmart() {
        String notebookId = mNoteLinkDao.getNotebookId();
        String noteId = mNoteLinkDao.getNoteId();

        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS + "/" + notebookId);
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The smart notebook's saved filter is kept as JSON in the query column and parsed
                // into a QueryVo.
                String query = cursor.getString(cursor.getColumnIndex("query"));
                SmartVo.QueryVo vo = mGson.fromJson(query, SmartVo.QueryVo.class);
                return checkQuery(noteId, vo);
            } else {
                return false;
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    private boolean checkQuery(String noteId, SmartVo.QueryVo queryVo) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            Uri nUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            cursor = cr.query(nUri, null, null, null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                // A note row that cannot be read is treated as passing rather than failing the
                // link.
                return true; // ignore this error
            }

            String noteNotebookId = cursor.getString(cursor.getColumnIndex("parent_id"));
            String noteTagId = cursor.getString(cursor.getColumnIndex("tags"));
            long noteMtime = cursor.getLong(cursor.getColumnIndex("mtime"));
            long noteCtime = cursor.getLong(cursor.getColumnIndex("ctime"));
            String noteTitle = cursor.getString(cursor.getColumnIndex("title"));

            // Each criterion that is null, or empty for title and keyword, is skipped; the note
            // must pass every criterion that is set.
            List<String> parentId = queryVo.getParentId();
            if (parentId != null) {
                Set<String> set = new HashSet<>(parentId);
                if (!set.contains(noteNotebookId)) {
                    return false;
                }
            }

            List<String> tagId = queryVo.getTag();
            if (tagId != null) {
                Set<String> set = new HashSet<>(tagId);
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                // The tags column holds a JSON array of tag ids, and the note passes if at least
                // one is in the query's set. A null column parses to null and is treated as an
                // empty list, so the check fails.
                List<String> list = mGson.fromJson(noteTagId, type);
                boolean match = false;
                for (String tag : list != null ? list : new ArrayList<String>()) {
                    if (set.contains(tag)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    return false;
                }
            }

            Long mtimeBegin = queryVo.getMtimeStart();
            // All four time bounds are inclusive. With mtime start 100 and end 200, mtimes 100 and
            // 200 pass, while 99 and 201 fail.
            if (mtimeBegin != null && mtimeBegin > noteMtime) {
                return false;
            }

            Long mtimeEnd = queryVo.getMtimeEnd();
            if (mtimeEnd != null && mtimeEnd < noteMtime) {
                return false;
            }

            Long ctimeBegin = queryVo.getCtimeStart();
            if (ctimeBegin != null && ctimeBegin > noteCtime) {
                return false;
            }

            Long ctimeEnd = queryVo.getCtimeEnd();
            if (ctimeEnd != null && ctimeEnd < noteCtime) {
                return false;
            }

            String title = queryVo.getTitle();
            // The title match is a case-sensitive substring test, and a note with an empty title
            // passes it.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(noteTitle)
                    && !noteTitle.contains(title)) {
                return false;
            }

            String keyword = queryVo.getKeyword();
            if (TextUtils.isEmpty(keyword)) {
                return true;
            } else {
                return containsKeyword(noteId, keyword);
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    private boolean containsKeyword(String noteId, String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }

        // Collects the ids of every search row that matches; only whether noteId is among them
        // matters.
        Set<String> results = new TreeSet<>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(SearchProvider.CONTENT_URI_SEARCHES,
                    null, "search_keys match ? ",
                    new String[]{composeQueryString(keyword)}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    results.add(cursor.getString(cursor.getColumnIndex("ref_object_id")));
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        return results.contains(noteId);
    }

    private String composeQueryString(String keyword) {
        // Inserts spaces at digit and non-digit boundaries, and beside CJK ideographs next to
        // lowercase letters, digits or other ideographs, so each becomes its own token. For
        // example, "note2x" becomes "note 2 x" before the FTS match query is built.
        keyword = keyword.replaceAll("(?<=[^0-9])(?=[0-9])|(?<=[0-9])(?=[^0-9])", " ")
                .replaceAll("(?<=\\p{InCJKUnifiedIdeographs})(?=[a-z0-9])", " ")
                .replaceAll("(?<=[a-z0-9])(?=\\p{InCJKUnifiedIdeographs})", " ")
                .replaceAll("(?<=\\p{InCJKUnifiedIdeographs})(?=\\p{InCJKUnifiedIdeographs})", " ");

        String query = FtsMatchParser.getMatchQuery(mContext, keyword);
        Log.i(TAG, "query: " + query);
        return query;
    }

    /*
     * objectId starts with the owner ID, followed by "_"
     */
    private long getNoteLinkUID(String objectId) {
        if (TextUtils.isEmpty(objectId)) {
            Log.w(TAG, "getNoteLinkUID(): noteId is empty");
            return -1;
        }

        // For "12_abc", splits[0] is "12" and the UID is 12. An id with no underscore is parsed
        // whole. An id made only of underscores, such as "___", splits to an empty array.
        String[] splits = objectId.split("_");
        if (splits.length < 1) {
            Log.w(TAG, "getNoteLinkUID(): noteId format is incorrect");
            return -1;
        }

        try {
            // parse the owner ID prefix, falling back to the linked UID
            return Long.parseLong(splits[0]);
        } catch (NumberFormatException e) {
            // A non-numeric prefix, such as "abc_1", falls back to the linked UID, so the note is
            // treated as the user's own.
            return NetUtils.getLinkedUID(mContext);
        }
    }

    private boolean isNoteExist(boolean isSmartNotebook, String notebookId, String noteId,
                                boolean inRecycle) {
        Cursor cursor = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        boolean isLocalNote = mLinkedUID == mNoteLinkUID;
        try {
            // For cross-owner smart links the smart notebook row is looked up first; only a
            // non-null cursor with no rows fails this step.
            if (!isLocalNote && isSmartNotebook) {
                if (TextUtils.isEmpty(notebookId)) {
                    Log.w(TAG, "isNoteExist(): notebookId is empty");
                    return false;
                }

                cursor = contentResolver.query((Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS
                        + "/" + notebookId)), new String[]{"_id"}, null, null, null);
                if (cursor != null && cursor.getCount() <= 0) {
                    return false;
                }
                // Closed here because the variable is reused below, and finally closes only the
                // cursor assigned last.
                IOUtils.closeSilently(cursor);
            }

            Uri noteUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            // When inRecycle is false, recycle=0 and empty=0 are both required; when true, the
            // recycle flag is ignored and only empty=0 is required.
            String selection = !inRecycle ? "recycle = ? and empty = ? " : "empty = ? ";
            String[] selectionArgs = !inRecycle ? new String[]{"0", "0"} : new String[]{"0"};
            cursor = contentResolver.query(noteUri, new String[]{"_id"}, selection,
                    selectionArgs, null);
            if (cursor == null) {
                return false;
            } else if (cursor.getCount() <= 0) {
                return false; // no found
            } else {
                return true;
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }
}
