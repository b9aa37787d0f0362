/*
 * Runs a content-provider query on a background thread and then passes the Cursor, or the
 * exception the query threw, to a listener on the main thread. The completion and abort flags can
 * be read while the task runs, and the listener is not called once the task has been cancelled or
 * aborted.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

public class SqlQueryTask extends AsyncTask<Void, Void, Cursor> {

    public interface OnExecutedListener {
        void onComplete(Cursor cursor);

        void onException(Exception ex);
    }

    private final Context mContext;
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    private boolean mIsCompleted = false;
    private boolean mIsAborted = false;

    private Exception mException;
    private OnExecutedListener mExecutedListener;

    public void setOnExecutedListener(OnExecutedListener listener) {
        this.mExecutedListener = listener;
    }

    public SqlQueryTask(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Keeps only the application context, which the background query uses.
        mContext = context.getApplicationContext();
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    public boolean isComplete() {
        return mIsCompleted;
    }

    public boolean isAborted() {
        return mIsAborted;
    }

    public void abort() {
        // The flag is set even when cancel(true) cannot stop a query that is already running, so
        // onPostExecute still skips the listener.
        mIsAborted = true;
        cancel(true);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mIsCompleted = false;
        mIsAborted = false;
    }

    @Override
    protected Cursor doInBackground(Void... params) {
        // A task cancelled before it starts returns null without querying.
        if (isCancelled()) return null;

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(mUri, mProjection, mSelection,
                    mSelectionArgs, mSortOrder);
        } catch (Exception ex) {
            // The exception is stored instead of thrown so that onPostExecute can report it on the
            // main thread, and the cursor stays null.
            mException = ex;
        }

        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        super.onPostExecute(cursor);
        mIsCompleted = true;

        // On success the listener receives the cursor and must close it; the cursor can be null if
        // the provider returned null.
        if (!isCancelled() && !isAborted() && mExecutedListener != null) {
            if (mException != null) {
                mExecutedListener.onException(mException);
            } else {
                mExecutedListener.onComplete(cursor);
            }
        }
    }
}
