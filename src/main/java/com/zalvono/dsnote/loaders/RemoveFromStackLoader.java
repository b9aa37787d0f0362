/*
 * Takes a notebook out of its stack. loadInBackground clears the notebook's stack column to an
 * empty string through the content resolver, then asks SyncService to push
 * NOTEBOOK_REMOVE_FROM_STACK with SetNotebookOperation data whose stack is also empty. It returns
 * null for an empty notebook id and otherwise a Result with the updated row count.
 */
package com.zalvono.dsnote.loaders;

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
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;

public class RemoveFromStackLoader extends AsyncTaskLoader<Result<Integer>> {
    private final String mNotebookId;

    public RemoveFromStackLoader(Context context, String notebookId) {
        super(context);
        mNotebookId = notebookId;
    }

    @Override
    public Result<Integer> loadInBackground() {
        // An empty id skips both the update and the push.
        if (TextUtils.isEmpty(mNotebookId)) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("stack", "");

        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + mNotebookId);
        int count = getContext().getContentResolver().update(uri, values, null, null);

        // The push is queued even when the update matched no row, so a count of 0 still sends it.
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTEBOOK_REMOVE_FROM_STACK);
        bundle.putSerializable("source", mNotebookId);
        SetNotebookOperation.Data data = new SetNotebookOperation.Data.Builder()
                .setStack("")
                .create();
        Gson gson = new Gson();
        bundle.putString("data", gson.toJson(data));
        intent.putExtras(bundle);

        ServiceHelper.startService(getContext(), intent);

        return new Result<>(count);
    }
}
