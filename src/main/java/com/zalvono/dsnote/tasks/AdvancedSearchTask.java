/*
 * Finds the ids of notes that match an advanced search and returns them as a list. The caller sets
 * the query and optional filters before running: a time field with from/to bounds, tags with an
 * any-or-all rule, and notebook ids. doNetworkAction then searches the note full-text index and,
 * when both attachment preferences are on, the attachment index. Each hit from either index goes
 * through isFiltered, which loads the note row and applies the filters. Survivors are collected in
 * the shared mNoteIds set, so a note found in several places appears once.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.fragments.DateDialogFragment;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.FtsMatchParser;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.util.IOUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AdvancedSearchTask extends NetworkTask<Void, Void, ArrayList<String>> {

    private static final String TAG = "AdvancedSearchTask";

    private final Context mContext;
    private String mQuery;
    private DateDialogFragment.Time mTime;
    private Set<String> mTagSet;
    private Set<String> mNotebookIdSet;
    private GregorianCalendar mFrom;
    private GregorianCalendar mTo;
    /**
     * When true, a note must carry every tag in mTagSet, not just one of them.
     */
    private boolean mTagAndOperator = false;

    /**
     * Collects matching note ids across searchNote and searchAttachments; being a HashSet,
     * duplicates collapse and iteration order is unspecified.
     */
    private final Set<String> mNoteIds;

    private final Gson mGson;

    public AdvancedSearchTask(Context context) {
        this.mContext = context;
        mNoteIds = new HashSet<>();
        mGson = new Gson();
    }

    /**
     * Splits the raw text into tokens before it reaches the full-text MATCH. Spaces go at every
     * digit/non-digit boundary, at boundaries between CJK ideographs and lowercase letters or
     * digits, and between adjacent ideographs, so each ideograph becomes its own term; for example
     * "note2x" becomes "note 2 x". The query must be non-null, since replaceAll is called on it
     * directly.
     */
    public void setQuery(String query) {
        // add space between non-digit and digit
        this.mQuery = query.replaceAll("(?<=[^0-9])(?=[0-9])|(?<=[0-9])(?=[^0-9])", " ");

        // add space between CJK and non-CJK
        this.mQuery = this.mQuery.replaceAll("(?<=\\p{InCJKUnifiedIdeographs})(?=[a-z0-9])", " ");
        this.mQuery = this.mQuery.replaceAll("(?<=[a-z0-9])(?=\\p{InCJKUnifiedIdeographs})", " ");

        // add space between CJK and CJK
        this.mQuery = this.mQuery.replaceAll("(?<=\\p{InCJKUnifiedIdeographs})(?=\\p{InCJKUnifiedIdeographs})", " ");

        this.mQuery = this.mQuery.trim();

        // The tokenized text is passed through FtsMatchParser, and its result is what both
        // searches bind to their MATCH parameter.
        this.mQuery = FtsMatchParser.getMatchQuery(mContext, mQuery);
    }

    /**
     * Selects which timestamp, creation or modification, the from/to bounds apply to; a null value
     * disables the time filter even when bounds are set.
     */
    public void setTime(DateDialogFragment.Time time) {
        this.mTime = time;
    }

    /**
     * The lower bound is used as given, including its time of day; null leaves the lower side
     * open.
     */
    public void setFrom(GregorianCalendar from) {
        this.mFrom = from;
    }

    /**
     * Keeps only the date of to and moves it to midnight of the following day in the default time
     * zone, so the whole chosen day is included: any time on day D gives an upper bound at the
     * start of D+1. A null argument leaves the previous bound unchanged.
     */
    public void setTo(GregorianCalendar to) {
        if (to != null) {
            this.mTo = new GregorianCalendar(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
            this.mTo.add(GregorianCalendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Copies the tags into a TreeSet, which drops duplicates. A null list leaves the filter as it
     * was, and a null element in the list would make the TreeSet throw.
     */
    public void setTags(ArrayList<String> tags) {
        if (tags != null) {
            this.mTagSet = new TreeSet<>(tags);
        }
    }

    public void setTagAndOperator(boolean tagAndOperator) {
        this.mTagAndOperator = tagAndOperator;
    }

    /**
     * Works like setTags; these ids are later compared with the note's parent_id.
     */
    public void setNotebookIds(ArrayList<String> notebookIds) {
        if (notebookIds != null) {
            this.mNotebookIdSet = new TreeSet<>(notebookIds);
        }
    }

    @Override
    protected ArrayList<String> doNetworkAction() throws IOException {
        final Set<String> noteSearchIdList = searchNote();
        if (noteSearchIdList != null) {
            mNoteIds.addAll(noteSearchIdList);
        }

        // Attachment text search runs only when both flags are true; each defaults to false when
        // absent.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        final boolean isNsSupportAttachmentSearch = preferences
                .getBoolean("ns_enable_attachment_text_search", false);
        final boolean isEnableAttachmentSearch = preferences
                .getBoolean("enable_attachment_text_search", false);
        if (isEnableAttachmentSearch & isNsSupportAttachmentSearch) {
            final Set<String> attachSearchIdList = searchAttachments();
            if (attachSearchIdList != null) {
                mNoteIds.addAll(attachSearchIdList);
            }
        }

        // Copies the set into a list whose order follows HashSet iteration, not relevance or time.
        return new ArrayList<>(mNoteIds);
    }

    /**
     * Queries the note search index for ref_object_id values matching mQuery and keeps those that
     * pass isFiltered. With an empty query no MATCH clause is added and the selection string is
     * empty. Returns the shared mNoteIds set, or null when the provider gives no cursor.
     */
    private Set<String> searchNote() {
        // time, tag, notebook filter will do later
        final StringBuilder where = new StringBuilder();
        final List<String> selectionArgs = new ArrayList<>();

        if (!TextUtils.isEmpty(mQuery)) {
            where.append("search_keys match ? ");
            selectionArgs.add(mQuery);
        }

        final String selection = where.toString();
        final String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

        Cursor c = null;
        try {
            final ContentResolver st = mContext.getContentResolver();
            final String[] projection = new String[]{
                    "ref_object_id"
            };
            c = st.query(SearchProvider.CONTENT_URI_SEARCHES, projection, selection, selectionArgsArray, null);
            if (c != null) {
                while (c.moveToNext()) {
                    // Each hit costs a separate note query inside isFiltered.
                    final String objId = c.getString(c.getColumnIndex("ref_object_id"));
                    if (isFiltered(objId)) {
                        mNoteIds.add(objId);
                    }
                }
                return mNoteIds;
            }
        } finally {
            IOUtils.closeSilently(c);
        }
        return null;
    }

    /**
     * Runs two attachment queries with the same MATCH text, first on search_keys and then on
     * filename. Each attachment's parent_id is added after isFiltered accepts it. An empty query
     * returns null at once. The result is the shared mNoteIds, or null if the second query yields
     * no cursor.
     */
    private Set<String> searchAttachments() {

        if (TextUtils.isEmpty(mQuery)) {
            return null;
        }

        Cursor c = null;
        try {
            final ContentResolver st = mContext.getContentResolver();
            final String[] projection = new String[] {
                    "parent_id"
            };

            c = st.query(SearchProvider.CONTENT_URI_ATTACHES, projection,
                    "search_keys match ? ",
                    new String[] { mQuery }, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String parentId = c.getString(c.getColumnIndex("parent_id"));
                    if (isFiltered(parentId)) {
                        mNoteIds.add(parentId);
                    }
                }
            }
        } finally {
            IOUtils.closeSilently(c);
        }

        // c is reused here; the first cursor was already closed in the previous finally block.
        try {
            final ContentResolver st = mContext.getContentResolver();
            final String[] projection = new String[]{
                    "parent_id"
            };

            c = st.query(SearchProvider.CONTENT_URI_ATTACHES, projection,
                    "filename match ? ",
                    new String[] { mQuery }, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String parentId = c.getString(c.getColumnIndex("parent_id"));
                    if (isFiltered(parentId)) {
                        mNoteIds.add(parentId);
                    }
                }
                return mNoteIds;
            }
        } finally {
            IOUtils.closeSilently(c);
        }

        return null;
    }

    /**
     * Returns true only when a note row with this object_id exists with recycle and empty both 0,
     * and it passes every active filter. A null cursor or a missing row gives false.
     */
    private boolean isFiltered(String noteId) {

        Cursor c = null;
        try {
            final String[] projection = new String[]{
                    "ctime",
                    "mtime",
                    "tags",
                    "parent_id"
            };

            final ContentResolver noteResolver = mContext.getContentResolver();
            c = noteResolver.query(NoteProvider.CONTENT_URI_NOTES, projection,
                    "object_id = ? and recycle = ? and empty = ?",
                    new String[]{ noteId, "0", "0" }, null);

            if (c != null && c.moveToFirst()) {
                long ctime = c.getLong(c.getColumnIndex("ctime"));
                long mtime = c.getLong(c.getColumnIndex("mtime"));
                String tags = c.getString(c.getColumnIndex("tags"));
                String parentId = c.getString(c.getColumnIndex("parent_id"));

                // Stored ctime/mtime are compared in seconds against the calendar millis divided
                // by 1000. Both bounds are inclusive, so a note stamped exactly at mFrom or mTo
                // passes.
                if (mTime != null) {
                    if (mTime == DateDialogFragment.Time.CTIME) {
                        if (mFrom != null && ctime < (mFrom.getTimeInMillis() / 1000)) {
                            return false;
                        }
                        if (mTo != null && ctime > (mTo.getTimeInMillis() / 1000)) {
                            return false;
                        }
                    } else if (mTime == DateDialogFragment.Time.MTIME) {
                        if (mFrom != null && mtime < (mFrom.getTimeInMillis() / 1000)) {
                            return false;
                        }
                        if (mTo != null && mtime > (mTo.getTimeInMillis() / 1000)) {
                            return false;
                        }
                    }
                }

                // The tags column is parsed as a JSON string array; a null column parses to null
                // and rejects the note. By default one shared tag is enough, and with
                // mTagAndOperator the note must hold all of them. For mTagSet {a, b}, tags [a, c]
                // pass in any mode but fail in all mode, while [a, b, c] pass both.
                if (!CollectionUtils.isNullOrEmpty(mTagSet)) {
                    Type type = new TypeToken<ArrayList<String>>() {

                    }.getType();
                    final List<String> noteTagList = mGson.fromJson(tags, type);
                    if (noteTagList == null) return false;
                    boolean match = false;
                    for (String tag : noteTagList) {
                        if (mTagSet.contains(tag)) {
                            match = true;
                            break;
                        }
                    }
                    if (!match) return false;
                    if (mTagAndOperator && !noteTagList.containsAll(mTagSet)) return false;
                }

                // The notebook filter runs last and decides the result directly: the note's
                // parent_id must be one of the chosen ids.
                if (!CollectionUtils.isNullOrEmpty(mNotebookIdSet)) {
                    return mNotebookIdSet.contains(parentId);
                }

                return true;
            }
        } finally {
            IOUtils.closeSilently(c);
        }
        return false;
    }
}
