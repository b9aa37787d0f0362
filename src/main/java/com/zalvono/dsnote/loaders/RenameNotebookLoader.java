/*
 * Renames a notebook in the local provider on a background thread and then asks SyncService to
 * push the rename to the server. Smart notebooks and regular notebooks take separate branches. The
 * branches differ in the table they write, how the row is selected, the push request type and the
 * payload builder. Both branches write only the title and report how many rows the provider
 * updated.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetNotebookOperation;
import com.zalvono.dsnote.callables.operations.SetSmartOperation;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;

/**
 * The Integer inside the Result is the provider's updated-row count. An empty id or title yields
 * null rather than a Result, so callers must check for null before reading it.
 */
public class RenameNotebookLoader extends AsyncTaskLoader<Result<Integer>> {
    private final Gson mGson;
    private final String mNotebookId;
    private final String mTitle;
    private final boolean mIsSmartNotebook;

    public RenameNotebookLoader(Context context, String notebookId, String title, boolean isSmartNotebook) {
        super(context);
        mNotebookId = notebookId;
        mTitle = title;
        mIsSmartNotebook = isSmartNotebook;
        mGson = new Gson();
    }

    @Override
    public Result<Integer> loadInBackground() {
        // Both checks run before any write, so an empty id or title leaves the database untouched
        // and starts no sync.
        if(TextUtils.isEmpty(mNotebookId)){
            return null;
        }
        if(TextUtils.isEmpty(mTitle)){
            return null;
        }
        String selection;
        String[] selectionArgs;
        ContentValues values = new ContentValues();
        if(mIsSmartNotebook) {
            values.put("title", mTitle);
            // Smart notebooks are matched through a selection on their object_id column. Regular
            // notebooks, in the branch below, are addressed by appending the id to the notebooks
            // URI instead.
            selection = "object_id = ? ";
            selectionArgs = new String[] { mNotebookId };
            ContentResolver cr = getContext().getContentResolver();
            int count = cr.update(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, values, selection, selectionArgs);
            // The push is started whatever the update count was, so a count of zero still queues a
            // server rename keyed by the notebook id.
            Intent intent = new Intent(getContext(), SyncService.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("action", SyncService.Action.PUSH);
            bundle.putSerializable("push", RequestEnum.SMART_SET);
            bundle.putSerializable("source", mNotebookId);
            // Only the title is set on the builder, so the serialized payload carries the new
            // title and no other notebook field.
            SetSmartOperation.Data data = new SetSmartOperation.Data.Builder()
                    .setTitle(mTitle)
                    .create();
            bundle.putString("data", mGson.toJson(data));
            intent.putExtras(bundle);
            ServiceHelper.startService(getContext(), intent);
            return new Result<>(count);
        }else{
            values.put("title", mTitle);
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + mNotebookId);
            ContentResolver cr = getContext().getContentResolver();
            int count = cr.update(uri, values, null, null);

            Intent intent = new Intent(getContext(), SyncService.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("action", SyncService.Action.PUSH);
            bundle.putSerializable("push", RequestEnum.NOTEBOOK_RENAME);
            bundle.putSerializable("source", mNotebookId);
            SetNotebookOperation.Data data = new SetNotebookOperation.Data.Builder()
                    .setTitle(mTitle)
                    .create();
            bundle.putString("data", mGson.toJson(data));
            intent.putExtras(bundle);
            ServiceHelper.startService(getContext(), intent);
            return new Result<>(count);
        }
    }
}
