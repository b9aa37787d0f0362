/*
 * Renames a tag on the server. The constructor parses the new title from the queued JSON payload.
 * perform sends that title and the tag id through setTag and returns a Result holding either the
 * response or the IOException that stopped it.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSTag;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class SetTagAction {
    private static final String TAG = SetTagAction.class.getSimpleName();
    private static final String SZ_TAG_ID = "tag_id";
    private static final String SZ_TITLE = "title";
    private Context mContext;
    private String mTagId;
    private Data mData;

    public SetTagAction(Context context, String tagId, String data) {
        mContext = context;
        mTagId = tagId;

        Gson gson = new Gson();
        mData = gson.fromJson(data, Data.class);
    }

    public Result<BasicVo> perform() {
        BasicVo basicVo = null;
        Result<BasicVo> result = null;

        try {
            // The tag id is sent as given; tags get no local-to-remote id lookup.
            basicVo = setTag(mTagId, mData.getTitle());
            result = new Result<BasicVo>(basicVo);
        } catch (IOException ioe) {
            Log.e(TAG, "SetTagAction: ", ioe);
            result = new Result<BasicVo>(ioe);
        }

        return result;
    }

    private BasicVo setTag(String tagId, String newTitle) throws IOException {
        BasicVo basicVo = null;
        ApiNSTag request = new ApiNSTag(mContext);

        request.setApiName("SYNO.NoteStation.Tag")
               .setApiMethod(ApiNSTag.Method.SET)
               .setApiVersion(1);

        Gson gson = new Gson();
        request.putParam(SZ_TAG_ID, gson.toJson(tagId));
        // The title is sent even when it is empty, unlike in the notebook action; a null title is
        // encoded as JSON null.
        request.putParam(SZ_TITLE, gson.toJson(newTitle));

        basicVo = request.call(BasicVo.class);
        // A null response and a server error code both end as exceptions, so setTag only returns a
        // response that carries no error.
        if (basicVo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
        if (errorCodeVo != null) {
            int err = errorCodeVo.getCode();
            Log.e(TAG, "setTag: " + err);
            throw ApiRequest.ErrorCode.fromErrorCode(err);
        }

        return basicVo;
    }

    /**
     * Gson target holding only the new title.
     */
    public static class Data {
        private String title;

        public String getTitle() {
            return title;
        }

        public Data(String title) {
            this.title = title;
        }
    }
}
