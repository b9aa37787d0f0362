package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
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
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetSmartOperation;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.SmartVo;

/**
 * Updates a smart notebook's title and query in the smart notebooks table and, when the notebook
 * has a remote id, pushes a SMART_SET to SyncService. The query object is stored as JSON. The
 * result holds the number of rows the provider reports as updated. If neither field was set, it
 * returns 0 without touching the database or the sync service.
 */
public class SetSmartNotebookLoader extends AsyncTaskLoader<Result<Integer>> {

    private final String    mNotebookId;
    private final Gson      mGson;
    private String          mTitle;
    /**
     * A null query is left out of both the update and the push.
     */
    private SmartVo.QueryVo mQueryVo;

    public SetSmartNotebookLoader(@NonNull Context context, String notebookId) {
        super(context);
        mNotebookId = notebookId;
        mGson = new Gson();
    }

    public SetSmartNotebookLoader setTitle(String title) {
        mTitle = title;
        return this;
    }

    public SetSmartNotebookLoader setQueryVo(@Nullable SmartVo.QueryVo queryVo) {
        mQueryVo = queryVo;
        return this;
    }

    @Override
    public Result<Integer> loadInBackground() {
        // A missing id throws instead of returning a failed Result, so the caller must always
        // supply one.
        if (TextUtils.isEmpty(mNotebookId)) {
            throw new IllegalArgumentException("notebookId is empty");
        }

        ContentValues values = new ContentValues();
        // A null title is skipped, but an empty string is still written locally; the push below
        // only sends a non-empty title.
        if (mTitle != null) {
            values.put("title", mTitle);
        }

        if (mQueryVo != null) {
            values.put("query", mGson.toJson(mQueryVo));
        }

        // With nothing to change, the provider update and the push are both skipped.
        if (values.size() <= 0) {
            return new Result<>(0);
        }

        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS + "/" + mNotebookId);
        ContentResolver contentResolver = getContext().getContentResolver();
        int result = contentResolver.update(uri, values, null, null);

        // The push is queued whatever the update count was, including 0.
        syncSmartSet(mNotebookId, mTitle, mQueryVo);
        return new Result<>(result);
    }

    private void syncSmartSet(String folderId, String title, SmartVo.QueryVo queryVo) {
        String smartId = Utils.getRemoteSmartId(getContext(), folderId);
        // Notebooks with no remote id are changed only locally; the push carries the local id as
        // its source and the looked-up remote id is used only as this gate.
        if (smartId != null) {
            Intent intent = new Intent(getContext(), SyncService.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("action", SyncService.Action.PUSH);
            bundle.putSerializable("push", RequestEnum.SMART_SET);
            bundle.putSerializable("source", folderId);

            SetSmartOperation.Data.Builder builder = new SetSmartOperation.Data.Builder();

            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            if (queryVo != null) {
                builder.setQueryVo(queryVo);
            }

            SetSmartOperation.Data data = builder.create();

            bundle.putString("data", mGson.toJson(data));
            intent.putExtras(bundle);
            ServiceHelper.startService(getContext(), intent);
        }
    }
}
