/*
 * Renames a tag on the server by sending tag_id and title in one set request; the local id is sent
 * as given and nothing is written locally.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;

import com.zalvono.dsnote.net.ApiNSTag;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class SetTagOperation extends Operation {

    private static final String TAG = SetTagOperation.class.getSimpleName();

    private final static String SZ_TAG_ID = "tag_id";
    private final static String SZ_TITLE = "title";

    private final Context mContext;
    private final Data mData;
    private final String mTagId;

    public SetTagOperation(Context context, String tagId, String data) {
        mContext = context;
        mTagId = tagId;
        mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {
        return setTag();
    }

    private BasicVo setTag() throws IOException {
        ApiNSTag apiRequest = new ApiNSTag(mContext);
        apiRequest.setApiName("SYNO.NoteStation.Tag")
                .setApiMethod(ApiNSTag.Method.SET)
                .setApiVersion(1);

        apiRequest.putParam(SZ_TAG_ID, sGson.toJson(mTagId));
        // The title is always sent; a null title is encoded by Gson as JSON null.
        apiRequest.putParam(SZ_TITLE, sGson.toJson(mData.title));

        BasicVo vo = apiRequest.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    public static class Data {
        private String title;

        private Data() {

        }

        public static class Builder {
            final private Data data = new Data();

            public Builder setTitle(String title) {
                data.title = title;
                return this;
            }

            public Data create() {
                return data;
            }
        }
    }

}
