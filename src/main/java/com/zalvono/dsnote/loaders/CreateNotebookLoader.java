/*
 * Creates a notebook row locally, then asks SyncService to push a NOTEBOOK_CREATE carrying the
 * same id, title and creation time. A null or empty title ends the load with an error Result
 * before anything is written.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.CreateNotebookOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;

public class CreateNotebookLoader extends AsyncTaskLoader<Result<Uri>> {

    private final String mTitle;

    public CreateNotebookLoader(@NonNull Context context,
                                @Nullable String title) {
        super(context);
        mTitle = title;
    }

    @Nullable
    @Override
    public Result<Uri> loadInBackground() {

        if (TextUtils.isEmpty(mTitle)) {
            return new Result<>(new Exception("empty title"));
        }

        long currentTime = System.currentTimeMillis() / 1000;
        // The id joins the title with a hash of the title plus the time in seconds. For example,
        // "Work" created at second 1000 hashes "Work1000", and the same title one second later
        // hashes a different input.
        String nbId = "nb_" + mTitle + "_" + Utils.hash(mTitle + currentTime);

        ContentValues cv = new ContentValues();
        cv.put("object_id", nbId);
        cv.put("title", mTitle);
        cv.put("owner", NetUtils.getLinkedUID(getContext()));
        cv.put("ctime", currentTime);

        // The sync push below starts whether or not this insert returned a Uri, and this Uri
        // becomes the loader's result.
        Uri uri = getContext().getContentResolver().insert(NoteProvider.CONTENT_URI_NOTEBOOKS, cv);

        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTEBOOK_CREATE);
        // source is the same nbId stored in object_id above, and the ctime in the payload equals
        // the stored ctime.
        bundle.putSerializable("source", nbId);
        CreateNotebookOperation.Data data = new CreateNotebookOperation.Data.Builder()
                .setTitle(mTitle)
                .setCtime(currentTime)
                .create();
        bundle.putString("data", new Gson().toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);

        return new Result<>(uri);
    }
}
