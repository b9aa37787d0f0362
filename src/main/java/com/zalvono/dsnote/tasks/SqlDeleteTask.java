/*
 * Deletes rows behind a content URI on a background thread and reports either the deleted row
 * count or the thrown exception to optional listeners on the UI thread. The constructor captures
 * the URI, where clause and arguments, and execute() then runs onPreExecute, doInBackground and
 * onPostExecute in that order. Listeners are called only when the task was neither cancelled nor
 * aborted, and the finish listener is called after the executed listener.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public class SqlDeleteTask extends AsyncTask<Void, Void, Integer>
{
	private boolean mIsCompleted = false;

    private boolean mIsAborted = false;

    private Context mContext;

    private Uri mUri;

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

    public SqlDeleteTask(Context context, Uri uri, String where, String[] selectionArgs) 
    {
		super();
		// Keeps the application context, so a running task holds no reference to the caller's
		// activity.
		mContext = context.getApplicationContext();
		mUri = uri;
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
        // The flag is set before cancel(true) so isAborted() already reports true while
        // cancellation takes effect; cancel(true) may interrupt the background thread.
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
	protected Integer doInBackground(Void... params) 
	{
        // Stays null if the task was cancelled before starting or if the delete threw.
        Integer deleteCount = null;
        if (!isCancelled())
        {
            try
            {
                deleteCount = mContext.getContentResolver()
                        .delete(mUri, mWhere, mSelectionArgs);
            }
            catch (Exception e)
            {
                // Stored rather than rethrown, so onPostExecute can pass it to onException on the
                // UI thread.
                mException = e;
            }
        }
		return deleteCount;
	}

	@Override
	protected void onPostExecute(Integer result) 
	{
		super.onPostExecute(result);

        // Set whether or not any listener is called, so isComplete() is true after every run that
        // reaches this method.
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
                    // Receives the provider's row count, for example 3 when three rows matched the
                    // where clause.
                    mExecutedListener.onComplete(result);   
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
        void onComplete(Integer deleteCount);
        void onException(Exception e);
    }

    public interface OnFinishListener
    {
        void onFinish();
    }
}
