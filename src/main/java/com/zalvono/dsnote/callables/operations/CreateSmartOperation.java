/*
 * Creates a smart notebook on the server from a title and a query, tagging the request with the
 * device model. It then stores the returned remote id and link id in the local smart-notebook row.
 * perform returns an empty BasicVo without calling the server when the local row no longer exists,
 * and Data is parsed from the JSON string given to the constructor.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.google.gson.JsonObject;
import com.zalvono.dsnote.net.ApiNSSmart;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.SmartVo;
import com.zalvono.sylib.util.IOUtils;

import java.io.IOException;

public class CreateSmartOperation extends Operation {

    private static final String SZ_TITLE = "title";
    private static final String SZ_QUERY = "query";
    private static final String SZ_COMMIT_MSG = "commit_msg";
    private static final String SZ_DEVICE = "device";

    private final Context mContext;
    private final String mNotebookId;
    private final Data mData;

    public CreateSmartOperation(Context context, String noteId, String data) {
        this.mContext = context;
        this.mNotebookId = noteId;
        this.mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {

        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS + "/" + this.mNotebookId);
            cursor = mContext.getContentResolver().query(uri, new String[]{"_id"},
                    null, null, null);
            // A null cursor counts the same as no matching row. The finally block closes the
            // cursor on every path, including this early return.
            if (cursor == null || cursor.getCount() <= 0) {
                return new BasicVo();
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        SmartVo vo = createSmart();
        parseResponse(vo);
        return vo;
    }

    private SmartVo createSmart() throws IOException {

        ApiNSSmart apiSmart = new ApiNSSmart(mContext);
        apiSmart.setApiName("SYNO.NoteStation.Smart")
                .setApiMethod(ApiNSSmart.Method.CREATE)
                .setApiVersion(1);

        apiSmart.putParam(SZ_TITLE, sGson.toJson(mData.title));
        // The whole query object is serialized to JSON; a null queryVo goes out as the JSON null
        // literal.
        apiSmart.putParam(SZ_QUERY, sGson.toJson(mData.queryVo));

        // object commit_msg (device)
        JsonObject commitObject = new JsonObject();
        // commit_msg is a JSON object with a single device property holding Build.MODEL, sent
        // JSON-encoded as the parameter value.
        String deviceName = Build.MODEL;
        commitObject.addProperty(SZ_DEVICE, deviceName);
        apiSmart.putParam(SZ_COMMIT_MSG, sGson.toJson(commitObject));

        SmartVo vo = apiSmart.call(SmartVo.class);
        assertErrorCodeVo(vo);
        return vo;
    }

    private void parseResponse(SmartVo smartVo) throws IOException {

        assertErrorCodeVo(smartVo);

        SmartVo.SmartDataVo smartDataVo = smartVo.getData();
        if (smartDataVo == null) {
            throw new IOException("empty data value object");
        }

        ContentValues fillVal = new ContentValues();
        fillVal.put("remote_object_id", smartDataVo.getObjectId());
        // Only the object id and link id are stored; no version or times are written for smart
        // notebooks.
        fillVal.put("link_id", smartDataVo.getLinkId());

        // The same local id used for the existence check selects the row to update.
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS + "/" + this.mNotebookId);
        mContext.getContentResolver().update(uri, fillVal, null, null);
    }


    public static class Data {
        private String title;
        private SmartVo.QueryVo queryVo;
        private long ctime;
        private long mtime;

        private Data() {}

        public static class Builder {
            private final Data data;

            public Builder() {
                data = new Data();
            }

            public Builder setTitle(String title) {
                data.title = title;
                return this;
            }

            public Builder setQueryVo(SmartVo.QueryVo queryVo) {
                data.queryVo = queryVo;
                return this;
            }

            public Builder setCtime(long ctime) {
                data.ctime = ctime;
                return this;
            }

            public Builder setMtime(long mtime) {
                data.mtime = mtime;
                return this;
            }

            /**
             * Returns the builder's own instance, so setter calls made later still change it.
             */
            public Data create() {
                return data;
            }
        }
    }
}
