/*
 * Runs one network action in the background and reports the outcome on the main thread.
 * doInBackground calls the subclass's doNetworkAction and keeps any exception it throws.
 * onPostExecute then takes the fault path if there is an exception, a cancel or an abort, and the
 * success path otherwise. Each path calls its protected hook first, then the matching listener,
 * and the finish listener runs last on both paths. Cancelled runs go through the same
 * onPostExecute, so listeners fire whether the task succeeds, fails or is aborted.
 */
package com.zalvono.dsnote.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public abstract class SyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public interface OnCompleteListener<Result> {
        public void onComplete(Result result);
    }

    public interface OnExceptionListener {
        public void onException(Exception e);
    }

    public interface OnFinishListener {
        public void onFinish();
    }

    private OnCompleteListener<Result> completeListener;
    private OnExceptionListener exceptionListener;
    private OnFinishListener finishListener;
    /**
     * Written on the background thread and read in onPostExecute; when it is non-null, the fault
     * path is taken instead of the success path.
     */
    private Exception exception;

    private boolean isComplete = false;
    private boolean isAborted = false;

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isAborted() {
        return isAborted;
    }

    public void setOnCompleteListener(OnCompleteListener<Result> l) {
        completeListener = l;
    }

    public void setOnExceptionListener(OnExceptionListener l) {
        exceptionListener = l;
    }

    public void setOnFinishListener(OnFinishListener l) {
        finishListener = l;
    }

    /**
     * Calling abort() before execute() keeps the task from ever starting.
     */
    public void execute() {
        if (!isAborted() && !isCancelled()) {
            super.execute();
        }
    }

    public void abort() {
        isAborted = true;
        cancel(true);
    }

    protected abstract Result doNetworkAction() throws IOException;

    protected void onPostSuccess(final Result result) {}
    protected void onPostFault(final Exception exception) {}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isComplete = false;
        isAborted = false;
    }

    @Override
    protected Result doInBackground(Params... params) {
        final Result result;
        if (isCancelled()) {
            return null;
        }
        try {
            result = doNetworkAction();
        } catch (Exception e) {
            Log.e("SyncTask", "doInBackground: ", e);
            exception = e;
            return null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        // A cancelled or aborted run is always reported as an IOException with the message
        // "aborted", replacing any exception caught earlier.
        if (isCancelled() || isAborted()) {
            exception = new IOException("aborted");
        }

        if (exception != null) {
            onPostFault(exception);
            if (exceptionListener != null) {
                exceptionListener.onException(exception);
            }
        } else {
            onPostSuccess(result);
            if (completeListener != null) {
                completeListener.onComplete(result);
            }
        }
        if (finishListener != null) {
            finishListener.onFinish();
        }
        // Set only after all listeners have run, so a listener that checks isComplete() still sees
        // false.
        isComplete = true;
    }

    @Override
    protected void onCancelled(Result result) {
        // AsyncTask calls this instead of onPostExecute after cancel(), so forwarding here gives
        // cancelled tasks the same hook and listener calls.
        onPostExecute(result);
    }
}
