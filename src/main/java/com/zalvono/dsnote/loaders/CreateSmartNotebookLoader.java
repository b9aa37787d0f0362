/*
 * Creates a smart notebook, which is a saved query stored as JSON, and pushes SMART_CREATE with
 * the same fields to SyncService. One Gson instance serialises both the stored query column and
 * the push payload. A null query returns an error Result. A null title is not checked and is
 * written as it is.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.CreateSmartOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.vos.api.SmartVo;

public class CreateSmartNotebookLoader extends AsyncTaskLoader<Result<Uri>> {

    private final Gson mGson;
    private final String mTitle;
    private final SmartVo.QueryVo mQueryVo;

    public CreateSmartNotebookLoader(@NonNull Context context,
                                     @Nullable String title,
                                     @Nullable SmartVo.QueryVo queryVo) {
        super(context);
        mTitle = title;
        mQueryVo = queryVo;
        mGson = new Gson();
    }

    @Nullable
    @Override
    public Result<Uri> loadInBackground() {

        if (mQueryVo == null) {
            return new Result<>(new Exception("empty QueryVo"));
        }

        ContentValues cv = new ContentValues();
        // The id uses the millisecond clock plus the query's hashCode, while ctime below comes
        // from a separate clock read in seconds. So the id's number is about 1000 times the ctime:
        // for example, 5,000,123 ms against 5,000 s.
        String objId = "smart_" + System.currentTimeMillis() + "_" + mQueryVo.hashCode();
        cv.put("object_id", objId);
        cv.put("title", mTitle);
        cv.put("query", mGson.toJson(mQueryVo));
        cv.put("owner", NetUtils.getLinkedUID(getContext()));
        long currentTime = System.currentTimeMillis() / 1000;
        cv.put("ctime", currentTime);
        // At creation ctime and mtime hold the same value, and both are passed unchanged to the
        // push.
        cv.put("mtime", currentTime);

        Uri uri = getContext().getContentResolver().insert(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, cv);

        syncSmartCreate(objId, mTitle, mQueryVo, currentTime, currentTime);

        return new Result<>(uri);
    }

    /**
     * Builds the SMART_CREATE push: action PUSH, the object id as source, and the title, query and
     * times as a JSON data string.
     */
    private void syncSmartCreate(@NonNull String objId,
                                 @Nullable String title,
                                 @Nullable SmartVo.QueryVo queryVo,
                                 long ctime, long mtime) {
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.SMART_CREATE);
        bundle.putSerializable("source", objId);
        CreateSmartOperation.Data data = new CreateSmartOperation.Data.Builder()
                .setTitle(title)
                .setQueryVo(queryVo)
                .setCtime(ctime)
                .setMtime(mtime)
                .create();
        bundle.putString("data", mGson.toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);
    }
}
