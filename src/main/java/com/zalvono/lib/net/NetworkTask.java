/*
 * Runs a subclass's doNetworkAction on the AsyncTask worker thread and turns its outcome into
 * callbacks on the main thread. An exception is caught and kept in mException. onPostExecute then
 * calls either onPostFault and the exception listener, or onPostSuccess and the complete listener,
 * and after either the finish listener. abort and cancellation send the task to onCancelled
 * instead, which only marks it complete.
 */
package com.zalvono.lib.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Runs doNetworkAction off the main thread and reports exactly one of success or fault on the main
 * thread, then always the finish listener. An aborted task reports nothing.
 */
public abstract class NetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = "NetworkTask";

    public interface OnCompleteListener<Result> {
        void onComplete(Result result);
    }

    public interface OnExceptionListener {
        void onException(Exception e);
    }

    public interface OnFinishListener {
        void onFinish();
    }

    private OnCompleteListener<Result> mCompleteListener;
    private OnExceptionListener mExceptionListener;
    private OnFinishListener mFinishListener;
    private Exception mException;

    /**
     * These flags are volatile because they are written and read on different threads: abort can
     * come from the main thread while doInBackground checks mIsAborted on the worker.
     */
    private volatile boolean mIsComplete = false;
    private volatile boolean mIsAborted = false;

    public boolean isComplete() {
        return mIsComplete;
    }

    public boolean isAborted() {
        return mIsAborted;
    }

    public void setOnCompleteListener(OnCompleteListener<Result> l) {
        mCompleteListener = l;
    }

    /**
     * Receives every exception thrown by doNetworkAction.
     */
    public void setOnGenericExceptionListener(OnExceptionListener l) {
        mExceptionListener = l;
    }

    /**
     * Same listener as {@link #setOnGenericExceptionListener(OnExceptionListener)}.
     */
    public void setOnExceptionListener(OnExceptionListener l) {
        mExceptionListener = l;
    }

    public void setOnFinishListener(OnFinishListener l) {
        mFinishListener = l;
    }

    /**
     * Skips starting when already aborted or cancelled, so no listener fires for a task that never
     * ran.
     */
    public void execute() {
        // This calls the no-argument execute, so doInBackground gets an empty params array;
        // AsyncTask still allows only one execute per task, and that call must come from the main
        // thread.
        if (!isAborted() && !isCancelled()) {
            super.execute();
        }
    }

    /**
     * Stops the task; an aborted task calls none of its listeners.
     */
    public void abort() {
        mIsAborted = true;
        // cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled
        // instead of onPostExecute.
        cancel(true);
    }

    protected abstract Result doNetworkAction() throws IOException;

    protected void onPostSuccess(final Result result) {}

    protected void onPostFault(final Exception exception) {}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mIsComplete = false;
    }

    @Override
    protected Result doInBackground(Params... params) {
        // A task cancelled before its worker starts skips the network call.
        if (isCancelled() || isAborted()) {
            return null;
        }
        try {
            return doNetworkAction();
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: ", e);
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        if (!isCancelled() && !isAborted()) {
            if (mException != null) {
                onPostFault(mException);
                if (mExceptionListener != null) {
                    mExceptionListener.onException(mException);
                }
            } else {
                onPostSuccess(result);
                if (mCompleteListener != null) {
                    mCompleteListener.onComplete(result);
                }
            }
            if (mFinishListener != null) {
                mFinishListener.onFinish();
            }
        }
        // Set only after all listeners have run.
        mIsComplete = true;
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
        // Marks a cancelled or aborted task as finished so that isComplete does not stay false.
        mIsComplete = true;
    }
}
