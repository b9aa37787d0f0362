/*
 * Updates rows behind a content URI on a background thread and reports the changed row count, or
 * the thrown exception, to optional listeners on the UI thread. The constructor captures the URI,
 * new values, where clause and arguments, and execute() runs onPreExecute, doInBackground and
 * onPostExecute in that order. Listeners fire only when the task was neither cancelled nor
 * aborted, with onFinish after the executed listener.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public class SqlUpdateTask extends AsyncTask<Void, Void, Integer>
{
	private boolean mIsCompleted = false;

    private boolean mIsAborted = false;

	private Context mContext;

	private Uri mUri;

	private ContentValues mValues;

	private String mWhere;

	private String[] mSelectionArgs;

	private Exception mException;

    private OnExecutedListener mExecutedListener;

    private OnFinishListener mFinishListener;

    public void setOnExecutedListener(OnExecutedListener executedListener)
    {
        mExecutedListener = executedListener;
    }

    public void setOnFinishListener(OnFinishListener finishListener)
    {
        mFinishListener = finishListener;
    }

	public SqlUpdateTask(Context context, Uri uri, ContentValues cv, String where, String[] selectionArgs) 
	{
		super();
		// Holding the application context avoids keeping the caller's activity alive during the
		// update.
		mContext = context.getApplicationContext();
		mUri = uri;
		mValues = cv;
		mWhere = where;
		mSelectionArgs = selectionArgs;
	}

    public boolean isComplete()
    {
        return mIsCompleted;
    }

    public boolean isAborted()
    {
        return mIsAborted;
    }

    public void abort()
    {
        mIsAborted = true;
        // The abort flag is set first so isAborted() is already true when cancel(true) interrupts
        // the work.
        cancel(true);
    }

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		mIsCompleted = false;
		mIsAborted = false;
	}

	@Override
	protected Integer doInBackground(Void... params) 
	{
        // Remains null when the task was cancelled before starting or the update threw.
        Integer updateCount = null;
        if (!isCancelled())
        {
            try
            {
                updateCount = mContext.getContentResolver().update(
                        mUri, mValues, mWhere, mSelectionArgs);
            }
            catch (Exception e)
            {
                // Captured so the failure reaches onException on the UI thread rather than being
                // lost on the worker thread.
                mException = e;
            }
        }
		return updateCount;
	}

	@Override
	protected void onPostExecute(Integer result) 
	{
		super.onPostExecute(result);

        mIsCompleted = true;

        // A caller that aborted or cancelled receives neither onComplete, onException nor
        // onFinish.
        if (!isCancelled() && !isAborted())
        {
            if (mExecutedListener != null)
            {
                if (mException != null)
                {
                    mExecutedListener.onException(mException);
                }
                else
                {
                    // Hands back the count with the values that were applied, for example 2 when
                    // two rows matched the where clause.
                    mExecutedListener.onComplete(result, mValues);
                }
            }

            if (mFinishListener != null)
            {
                mFinishListener.onFinish();
            }
        }
	}

    public interface OnExecutedListener
    {
        void onComplete(Integer updateCount, ContentValues values);
        void onException(Exception e);
    }

    public interface OnFinishListener
    {
        void onFinish();
    }
}
