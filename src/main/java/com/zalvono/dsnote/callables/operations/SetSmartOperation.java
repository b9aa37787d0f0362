/*
 * Pushes a smart notebook's title and query to the server, then stores the returned mtime and
 * ctime in the local smart notebook row. perform resolves the local id to a remote object id
 * first. When that is empty, it returns an empty BasicVo without making a request. Data comes from
 * the constructor's JSON string through Gson.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvono.dsnote.net.ApiNSSmart;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.SmartVo;

import java.io.IOException;

public class SetSmartOperation extends Operation {

    private static final String TAG = SetSmartOperation.class.getSimpleName();

    private final static String SZ_OBJECT_ID = "object_id";
    private final static String SZ_TITLE = "title";
    private final static String SZ_QUERY = "query";

    private final Context mContext;
    private final Data mData;
    private final String mSmartId;

    public SetSmartOperation(Context context, String smartId, String data) {
        mContext = context;
        mSmartId = smartId;
        mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {
        String objectId = Utils.getRemoteSmartId(mContext, mSmartId);
        // No remote copy means there is nothing to update.
        if (TextUtils.isEmpty(objectId)) {
            return new BasicVo();
        }

        SmartVo vo = setSmart(objectId);
        parseResponse(vo);

        return vo;
    }

    private SmartVo setSmart(String objectId) throws IOException {
        ApiNSSmart apiRequest = new ApiNSSmart(mContext);
        apiRequest.setApiName("SYNO.NoteStation.Smart")
                .setApiMethod(ApiNSSmart.Method.SET)
                .setApiVersion(1);

        apiRequest.putParam(SZ_OBJECT_ID, sGson.toJson(objectId));

        String title = mData.title;
        // The title is added only when non-empty and the query only when non-null, so either can
        // be left out.
        if (!TextUtils.isEmpty(title)) {
            apiRequest.putParam(SZ_TITLE, sGson.toJson(title));
        }

        SmartVo.QueryVo queryVo = mData.queryVo;
        if (queryVo != null) {
            apiRequest.putParam(SZ_QUERY, sGson.toJson(queryVo));
        }

        SmartVo vo = apiRequest.call(SmartVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    /**
     * Throws on a server error or missing data before touching the local row, so the row is
     * changed only after a complete response.
     */
    private void parseResponse(SmartVo vo) throws IOException {
        assertErrorCodeVo(vo);

        // get smart notebook data
        SmartVo.SmartDataVo smartDataVo = vo.getData();
        if (smartDataVo == null) {
            throw new IOException("empty data value object");
        }

        ContentValues values = new ContentValues();
        values.put("mtime", smartDataVo.getMtime());
        values.put("ctime", smartDataVo.getCtime());

        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS + "/" + mSmartId);
        mContext.getContentResolver().update(uri, values, null, null);
    }

    public static class Data {
        private String title;
        private SmartVo.QueryVo queryVo;

        private Data() {

        }

        public static class Builder {
            final private Data data = new Data();

            public Builder setTitle(String title) {
                data.title = title;
                return this;
            }

            public Builder setQueryVo(SmartVo.QueryVo queryVo) {
                data.queryVo = queryVo;
                return this;
            }

            public Data create() {
                return data;
            }
        }
    }

}
