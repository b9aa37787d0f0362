/*
 * Deletes a tag on the server by the id passed from the factory's key, sent as tag_id. Server
 * errors and a null response become IOException through assertErrorCodeVo.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;

import com.zalvono.dsnote.net.ApiNSTag;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class DeleteTagOperation extends Operation {
    private static final String SZ_TAG_ID = "tag_id";

    private final Context mContext;
    private final String  mTagId;

    public DeleteTagOperation(Context context, String tagId) {
        mContext = context;
        mTagId = tagId;
    }

    @Override
    public BasicVo perform() throws IOException {
        return deleteTag();
    }

    private BasicVo deleteTag() throws IOException {
        ApiNSTag request = new ApiNSTag(mContext);
        request.setApiName("SYNO.NoteStation.Tag")
                .setApiMethod(ApiNSTag.Method.DELETE)
                .setApiVersion(1);

        // The tag id is JSON-encoded, so t1 goes out as "t1".
        request.putParam(SZ_TAG_ID, sGson.toJson(mTagId));

        BasicVo vo = request.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }
}
