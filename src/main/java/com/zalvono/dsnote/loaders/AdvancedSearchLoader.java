/*
 * Runs an advanced note search off the main thread: loadInBackground builds a WHERE clause from
 * the full-text query, an optional ctime or mtime range and a set of notebook ids, queries the
 * search table, narrows the rows to selected tags in parseTag when tags are set, then queries the
 * notes table for the distinct matched note ids. Callers set the criteria through the setters
 * before the load starts, because each start forces a fresh load that reads those fields. The
 * delivered Result holds either the title-sorted note cursor or an IOException when nothing
 * matched. deliverResult, onCanceled and onReset share mResult so that a replaced, cancelled or
 * reset result has its cursor closed.
 */
package com.zalvono.dsnote.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import androidx.loader.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.fragments.DateDialogFragment;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AdvancedSearchLoader extends AsyncTaskLoader<Result<Cursor>> {
    
    /**
     * Inclusive bounds of the date range, used only when mTime is set; either may be null to leave
     * that side open.
     */
    private Date mFrom;
    private Date mTo;
    private String mQuery;
    /**
     * Last delivered result; its cursor stays open while held here and is closed by
     * releaseResources when replaced or on reset.
     */
    private Result<Cursor> mResult;
    /**
     * Tag names to keep; null skips tag filtering, while an empty list makes parseTag drop every
     * row, so the load ends with the no-result exception.
     */
    private ArrayList<String> mTags;
    /**
     * Notebook ids matched against parent_id; null or empty leaves notebooks out of the filter.
     */
    private ArrayList<String> mNotebookIds;
    /**
     * Picks the column the date range applies to: CTIME selects ctime, any other value selects
     * mtime.
     */
    private DateDialogFragment.Time mTime;
    
    public AdvancedSearchLoader(Context context) {
        super(context);
    }
    
    public void setQuery(String queyr) {
        mQuery = queyr;
    }
    
    public void setTime(DateDialogFragment.Time time) {
        mTime = time;
    }
    
    public void setFrom(Date from) {
        mFrom = from;
    }
    
    public void setTo(Date to) {
        mTo = to;
    }

    public void setTags(ArrayList<String> tags) {
        mTags = tags;
    }

    public void setNotebookIds(ArrayList<String> notebookIds) {
        mNotebookIds = notebookIds;
    }
    
    @Override
    public Result<Cursor> loadInBackground() {
        // The previous result's cursor stays open here; deliverResult closes it once the new one
        // is delivered.

        StringBuilder selectBuilder = new StringBuilder();
        List<String> argList = new ArrayList<String>();

        // The full-text clause comes first so it never needs a leading and; a null or empty query
        // adds nothing.
        if (!TextUtils.isEmpty(mQuery)) {
            selectBuilder.append("search_keys match ? ");
            argList.add(mQuery);
        }

        // add time condition
        if (mTime != null) {
            String timeField = mTime == DateDialogFragment.Time.CTIME ? "ctime" : "mtime";
            if (mFrom != null) {
                // Every clause binds at least one argument, so a non-empty argList means an
                // earlier clause exists and this one must be joined with and.
                if (argList.size() > 0) {
                    selectBuilder.append(" and ");
                }
                // The bound is in whole seconds: the Date millis are divided by 1000, so
                // 1700000000500 ms becomes 1700000000, and the column is cast to integer so the
                // comparison is numeric.
                selectBuilder.append(" cast(" + timeField + " as integer) >= ? ");
                argList.add(Long.toString(mFrom.getTime()/1000));
            }

            if (mTo != null) {
                if (argList.size() > 0) {
                    selectBuilder.append(" and ");
                }
                selectBuilder.append(" cast(" + timeField + " as integer) <= ? ");
                argList.add(Long.toString(mTo.getTime()/1000));
            }
        }

        // add notebook condition into selection
        if (mNotebookIds != null && mNotebookIds.size() > 0) {
            if (argList.size() > 0) {
                selectBuilder.append(" and ");
            }

            // The ids are OR-ed inside parentheses so the group acts as one term against the
            // earlier and clauses; two ids give ( parent_id = ? or parent_id = ? ).
            selectBuilder.append(" ( ");
            for (int i=0; i<mNotebookIds.size(); i++) {
                if (i > 0) {
                    selectBuilder.append(" or ");
                }
                selectBuilder.append("parent_id = ?");
                argList.add(mNotebookIds.get(i));
            }
            selectBuilder.append(" ) ");
        }

        String selection = selectBuilder.toString();
        String[] selectionArgs = argList.toArray(new String[argList.size()]);
        Cursor cursor = getContext().getContentResolver().query(SearchProvider.CONTENT_URI_SEARCHES,
                null,
                selection,
                selectionArgs,
                null);

        // filter the rows by tags
        cursor = parseTag(cursor);

        // create notes' id set
        Result<Cursor> result;
        // A null cursor or zero rows, including when tag filtering kept nothing, yields an
        // IOException result instead of a note query.
        if (cursor != null && cursor.getCount() > 0) {
            StringBuilder noteIdSelectionBuilder = new StringBuilder();
            List<String> noteIdArgList = new ArrayList<String>();

            if (cursor != null) {
                // One placeholder per matched note, each note once, and at most 999 of them, the
                // usual SQLite limit on bound arguments.
                while(cursor.moveToNext() && noteIdArgList.size() < 999) {
                    String refId = cursor.getString(cursor.getColumnIndex("ref_object_id"));
                    // A note can appear in several search rows, so ids already bound are skipped;
                    // the list lookup is linear, making this loop quadratic in the row count.
                    if (noteIdArgList.contains(refId)) {
                        continue;
                    }
                    noteIdArgList.add(refId);
                    
                    if (noteIdSelectionBuilder.length() > 0) {
                        noteIdSelectionBuilder.append(" or ");
                    }
                    noteIdSelectionBuilder.append("object_id = ?");
                }
                // Only the collected ids are needed from here on, so the search cursor is closed
                // before the note query.
                cursor.close();
            }
            
            String noteSelection = noteIdSelectionBuilder.toString();
            String[] noteSelectionArgs = noteIdArgList.toArray(new String[noteIdArgList.size()]);
            // The note cursor is kept in mResult on delivery so it can be closed on the next load
            // or on reset.
            cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                    null,
                    noteSelection,
                    noteSelectionArgs,
                    "title collate nocase asc");
            
            // The note cursor now belongs to the result and is closed by releaseResources once
            // delivered and replaced, cancelled or reset.
            result = new Result<Cursor>(cursor);
        } else {
            result = new Result<Cursor>(new IOException("No result found"));
        }

        return result;
    }

    /**
     * Returns the cursor unchanged when mTags is null; otherwise copies into an in-memory
     * MatrixCursor each row whose JSON tags array contains a selected tag, closes the source
     * cursor and returns the copy, keeping only the eight listed columns, ref_object_id among
     * them.
     */
    private Cursor parseTag(Cursor cursor) {
        if (mTags != null) {
            // do tag search in code
            Set<String> tagSet = new TreeSet<String>(mTags);

            if (cursor != null) {
                Gson gson = new Gson();
                Type type=new TypeToken<ArrayList<String>>(){}.getType();
                MatrixCursor matrixCursor = new MatrixCursor( 
                        new String[]{ "_id",
                                "ref_object_id",
                                "tags",
                                "title",
                                "content",
                                "mtime",
                                "ctime",
                                "parent_id" });

                while (cursor.moveToNext()) {
                    // The tags column holds a JSON string array; a null value parses to null and
                    // the row is skipped.
                    List<String> tags = (List<String>) gson.fromJson(cursor.getString(cursor.getColumnIndex("tags")), type );
                    if (tags != null) {
                        // A row gets one copy per matching tag, so a note carrying two selected
                        // tags yields two rows; the later note query binds its object_id once.
                        for (String tag : tags) {
                            if (tagSet.contains(tag)) {
                                matrixCursor.addRow(new Object[] {
                                        cursor.getInt(cursor.getColumnIndex("_id")),
                                        cursor.getString(cursor.getColumnIndex("ref_object_id")),
                                        cursor.getString(cursor.getColumnIndex("tags")),
                                        cursor.getString(cursor.getColumnIndex("title")),
                                        cursor.getString(cursor.getColumnIndex("content")),
                                        cursor.getLong(cursor.getColumnIndex("mtime")),
                                        cursor.getLong(cursor.getColumnIndex("ctime")),
                                        cursor.getString(cursor.getColumnIndex("parent_id"))
                                });
                            }
                        }
                    }
                }
                cursor.close();
                cursor = matrixCursor;
            }
        }

        return cursor;
    }

    @Override
    public void deliverResult(Result<Cursor> result) {
        // A result arriving after reset is neither cached nor delivered; its cursor is closed at
        // once.
        if (isReset()) {
            releaseResources(result);
            return;
        }

        // The old result is released only after the new one is handed on, so a consumer never
        // holds a closed cursor; the identity check keeps a result delivered twice from being
        // closed while still cached.
        Result<Cursor> oldData = mResult;
        mResult = result;

        // While stopped the result is only cached in mResult.
        if(isStarted()) {
            super.deliverResult(mResult);
        }

        if(oldData != null && oldData != mResult) {
            releaseResources(oldData);
        }

    }

    @Override
    protected void onStartLoading() {
        // Each start forces a fresh query; the cached cursor stays open until the new one is
        // delivered.
        forceLoad();
    }
    
    @Override
    protected void onStopLoading() {
        // A cancelled load still finishes its query; its result then reaches onCanceled, which
        // closes the cursor.
        cancelLoad();
    }

    @Override
    public void onCanceled(Result<Cursor> result) {
        super.onCanceled(result);
        releaseResources(result);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if(mResult != null) {
            releaseResources(mResult);
        }
        mResult = null;
    }
    
    /**
     * Closes the cursor held by a result; null results and null cursors are ignored.
     */
    private void releaseResources(Result<Cursor> result) {
        if(result != null) {
            Cursor cursor = result.getResult();
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
