/*
 * Requests the public link for a notebook, note or smart notebook and returns its URL. setType
 * picks which local-to-remote id mapping doNetworkAction applies to the value from setObjId.
 * fetchPublicLink sends the remote id together with the mode, and parsePublicLink takes the URL
 * out of the response data.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.net.ApiNSShardLink;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.ShardLinkVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

public class FetchPublicLinkTask extends NetworkTask<Void, Void, String> {
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_MODE = "mode";

    private final Context mContext;
    private int mType;
    private String mObjId;
    private String mode;

    public FetchPublicLinkTask(Context context) {
        mContext = context;
    }

    public FetchPublicLinkTask setType(int type) {
        mType = type;
        return this;
    }

    public FetchPublicLinkTask setObjId(String objId) {
        mObjId = objId;
        return this;
    }

    public FetchPublicLinkTask setMode(String mode) {
        this.mode = mode;
        return this;
    }

    @Override
    protected String doNetworkAction() throws IOException {
        String id = null;
        // A type that matches none of the cases leaves id null, which Gson then sends as the text
        // null.
        switch (mType) {
            case Common.SHARE_NOTEBOOK:
                id = Utils.getRemoteNotebookId(mContext, mObjId);
                break;
            case Common.SHARE_NOTE:
                id = Utils.getRemoteNoteId(mContext, mObjId);
                break;
            case Common.SHARE_SMART_NOTEBOOK:
                id = Utils.getRemoteSmartId(mContext, mObjId);
                break;
        }

        ShardLinkVo shardLinkVo = fetchPublicLink(id, mode);

        return parsePublicLink(shardLinkVo);
    }

    private ShardLinkVo fetchPublicLink(String objId, String mode) throws IOException {
        ApiNSShardLink apiShardLink = new ApiNSShardLink(mContext);
        apiShardLink.setApiName("SYNO.NoteStation.Shard.Link")
                .setApiMethod(ApiNSShardLink.Method.GET)
                .setApiVersion(1);

        Gson gson = new Gson();
        apiShardLink.putParam(SZ_OBJECT_ID, gson.toJson(objId));
        // The mode is sent as given, so an unset mode also goes out as null.
        apiShardLink.putParam(SZ_MODE, gson.toJson(mode));

        ShardLinkVo res = apiShardLink.call(ShardLinkVo.class);
        if (res == null) {
            throw new IOException("empty value object");
        }

        // check error code
        if (!res.isSuccess()) {
            BasicVo.ErrorCodeVo error = res.getError();
            if (error != null) {
                throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
            }
        }

        return res;
    }

    /**
     * Throws IOException when the response or its data is missing; otherwise it returns
     * data.getURL() unchanged, which may itself be null.
     */
    private String parsePublicLink(ShardLinkVo shardLink) throws IOException {
        if (shardLink == null) {
            throw new IOException("Empty ShardLinkVo");
        }

        ShardLinkVo.ShardLinkDataVo data = shardLink.getData();
        if (data == null) {
            throw new IOException("Empty ShardLinkDataVo");
        }

        return data.getURL();
    }
}
