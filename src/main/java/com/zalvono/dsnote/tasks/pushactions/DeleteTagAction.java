/*
 * Deletes one tag on the server by its id. perform() delegates to deleteTag(), which builds and
 * sends the request and throws on a null or error reply. perform turns an IOException into a
 * failed Result and otherwise wraps the reply.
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

public class DeleteTagAction {
    private static final String TAG = DeleteTagAction.class.getSimpleName();

    private static final String SZ_TAG_ID = "tag_id";

    private Context mContext;
    /**
     * Sent unchanged as tag_id. No local table is consulted.
     */
    private String mTagId;

    public DeleteTagAction(Context context, String tagId) {
        mContext = context;
        mTagId = tagId;
    }

    public Result<BasicVo> perform() {
        try {
            BasicVo basicVo = deleteTag(mTagId);
            return new Result<>(basicVo);
        } catch (IOException ioe) {
            Log.e(TAG, "SetTagAction: ", ioe);
            return new Result<>(ioe);
        }
    }

    /**
     * Returns the reply only when it has no error block. A missing reply throws an IOException. An
     * error code is mapped through ApiRequest.ErrorCode.fromErrorCode and the result is thrown.
     */
    private BasicVo deleteTag(String tagId) throws IOException {
        ApiNSTag request = new ApiNSTag(mContext);
        request.setApiName("SYNO.NoteStation.Tag")
                .setApiMethod(ApiNSTag.Method.DELETE)
                .setApiVersion(1);

        Gson gson = new Gson();
        request.putParam(SZ_TAG_ID, gson.toJson(tagId));

        BasicVo basicVo = request.call(BasicVo.class);
        if (basicVo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
        if (errorCodeVo != null) {
            int err = errorCodeVo.getCode();
            Log.e(TAG, "deleteTag: " + err);
            throw ApiRequest.ErrorCode.fromErrorCode(err);
        }
        return basicVo;
    }
}
