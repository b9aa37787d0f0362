/*
 * Sets a notebook's stack in the local provider and queues a sync push of the same change, on a
 * loader's background thread. The local row is written first, then SyncService is started with a
 * NOTEBOOK_ADD_TO_STACK request whose data is the new stack as JSON.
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

public class AddToStackLoader extends AsyncTaskLoader<Result<Integer>> {
    private final String mNotebookId;
    private final String mStack;


    public AddToStackLoader(final Context context, final String notebookId, final String stack) {
        super(context);
        mNotebookId = notebookId;
        mStack = stack;
    }


    @Override
    public Result<Integer> loadInBackground() {
        // An empty or null notebook id or stack yields a null result rather than an error Result,
        // so callers must check for null before reading it.
        if (TextUtils.isEmpty(mNotebookId)) {
            return null;
        }
        if (TextUtils.isEmpty(mStack)) {
            return null;
        }

        ContentValues update = new ContentValues();
        update.put("stack", mStack);
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + mNotebookId);
        int affected = getContext().getContentResolver().update(uri, update, null, null);

        // The push is queued even when the update touched no row, for example when no notebook has
        // this id.
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTEBOOK_ADD_TO_STACK);
        bundle.putSerializable("source", mNotebookId);
        SetNotebookOperation.Data data = new SetNotebookOperation.Data.Builder().setStack(mStack).create();
        bundle.putString("data", new Gson().toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);

        return new Result<>(affected);
    }
}
