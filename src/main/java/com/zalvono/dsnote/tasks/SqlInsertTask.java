/*
 * Inserts one set of ContentValues at a content URI on a background thread and hands the new row's
 * URI, or the exception raised, to optional listeners on the UI thread. The constructor captures
 * the target and values, and execute() runs onPreExecute, doInBackground and onPostExecute in
 * turn. Listeners are skipped once the task is cancelled or aborted, and onFinish follows the
 * executed listener.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public class SqlInsertTask extends AsyncTask<Void, Void, Uri>
{
	private boolean mIsCompleted = false;

    private boolean mIsAborted = false;

	private Context mContext;

	private Uri mUri;

	private ContentValues mValues;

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

	public SqlInsertTask(Context context, Uri uri, ContentValues cv) 
	{
		super();
		// The application context keeps the task from holding the caller's activity.
		mContext = context.getApplicationContext();
		mUri = uri;
		mValues = cv;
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
        // Marks the abort before cancel(true), which may interrupt the background insert.
        mIsAborted = true;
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
	protected Uri doInBackground(Void... params) 
	{
        // Null if the task was cancelled before starting or the insert threw; the provider can
        // also return null itself.
        Uri uri = null;
        if (!isCancelled())
        {
            try
            {
                uri = mContext.getContentResolver()
                        .insert(mUri, mValues);
            }
            catch (Exception e)
            {
                // Kept for onPostExecute, which reports it on the UI thread instead of onComplete.
                mException = e;
            }
        }
		return uri;
	}

	@Override
	protected void onPostExecute(Uri result) 
	{
		super.onPostExecute(result);

        mIsCompleted = true;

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
                    // Also passes back the values object given to the constructor, so the listener
                    // sees what was inserted next to the returned URI.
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
        void onComplete(Uri insertedUri, ContentValues values);
        void onException(Exception e);
    }

    public interface OnFinishListener
    {
        void onFinish();
    }
}
