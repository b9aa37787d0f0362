package com.zalvono.dsnote.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A custom Loader that loads the sorted stack names of the linked user's notebooks.
 */
public class GenerateStacksLoader extends AsyncTaskLoader<List<String>> {

    private List<String> mAll;

    // Listens for changes in the notebooks, which contain the stack info.
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public GenerateStacksLoader(Context context) {
        super(context);
    }

    @Override
    public List<String> loadInBackground() {
        // The TreeSet removes duplicate stack names and orders them by natural String order, which
        // is case-sensitive, so the nocase sort of the query is not kept.
        Set<String> stackSet = new TreeSet<>();

        // Only stacks of notebooks owned by the linked user are listed.
        long uid = NetUtils.getLinkedUID(getContext());

        // Retrieve all known stack titles from notebooks.
        Cursor cursor = getContext().getContentResolver().query(
                NoteProvider.CONTENT_URI_NOTEBOOKS,
                new String[]{"stack"},
                "stack is not null and owner = ?",
                new String[]{Long.toString(uid)},
                "stack collate nocase asc"
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String stack = cursor.getString(cursor.getColumnIndex("stack"));
                // Empty names are skipped, since the query excludes only null stacks.
                if (!TextUtils.isEmpty(stack)) {
                    stackSet.add(stack);
                }
            }
            cursor.close();
        }

        // mAll is set only in deliverResult, on the main thread.
        return new ArrayList<>(stackSet);
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(List<String> stacks) {
        if (isReset()) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            if (stacks != null) {
                releaseResources(stacks);
            }
            return;
        }
        // The old list is released only when it is a different object from the new one, so
        // redelivering the current list keeps it intact.
        List<String> oldStacks = mAll;
        mAll = stacks;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver
            // the results to the client.
            super.deliverResult(mAll);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldStacks != null && oldStacks != mAll) {
            releaseResources(oldStacks);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (mAll != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mAll);
        }

        // Start watching for changes in the notebooks.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getContext().getContentResolver().registerContentObserver(NoteProvider.CONTENT_URI_NOTEBOOKS, true, mObserver);

        if (takeContentChanged() || mAll == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<String> stacks) {
        super.onCanceled(stacks);

        // At this point we can release the resources associated with 'stacks'.
        releaseResources(stacks);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the
        // current data if needed.
        if (mAll != null) {
            releaseResources(mAll);
            mAll = null;
        }

        // Stop monitoring for changes.
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            // The observer field is nulled after unregistering, so a later reset skips this block.
            mObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(List<String> stacks) {
        // Clear the list of stack names.
        if (stacks != null) {
            stacks.clear();
        }
    }

}
