/*
 * Turns public link sharing on or off for a notebook, note or smart notebook, and returns the
 * share URL when sharing is turned on. The setters fill in the type, local id, mode and on/off
 * flag, and then doNetworkAction maps the local id to a remote object id and makes the remote
 * calls one after another. Turning sharing on fetches the link, switches permissions on and grants
 * read-only public access. Turning it off switches permissions on and removes public access. Each
 * helper throws an IOException on a null reply and turns any error code in the reply into the
 * exception built by ApiRequest.ErrorCode.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.net.ApiNSPermission;
import com.zalvono.dsnote.net.ApiNSPermissionPublic;
import com.zalvono.dsnote.net.ApiNSShardLink;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.ShardLinkVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

public class PublicShareTask extends NetworkTask<Void, Void, String> {

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_ENABLED = "enabled";
    private static final String SZ_PERM = "perm";
    private static final String SZ_MODE = "mode";

    private final Context mContext;
    private final Gson mGson;

    /**
     * Chooses which id lookup runs in doNetworkAction, so it must equal one of the Common.SHARE_*
     * constants for a remote id to be found.
     */
    private int mType;
    private String mObjId;
    private boolean mEnbl;
    /**
     * Sent only with the link request, so it has no effect when sharing is being turned off.
     */
    private String mode;

    public PublicShareTask(Context context) {
        mContext = context;
        mGson = new Gson();
    }

    public PublicShareTask setType(int type) {
        this.mType = type;
        return this;
    }

    public PublicShareTask setObjId(String objId) {
        this.mObjId = objId;
        return this;
    }

    public PublicShareTask setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public PublicShareTask setEnbl(boolean enbl) {
        this.mEnbl = enbl;
        return this;
    }

    @Override
    protected String doNetworkAction() throws IOException {
        // If mType matches no case, this stays null, and Gson serializes it as the JSON literal
        // null in every request below.
        String remoteObjectId = null;
        switch (mType) {
            case Common.SHARE_NOTEBOOK:
                remoteObjectId = Utils.getRemoteNotebookId(mContext, mObjId);
                break;
            case Common.SHARE_NOTE:
                remoteObjectId = Utils.getRemoteNoteId(mContext, mObjId);
                break;
            case Common.SHARE_SMART_NOTEBOOK:
                remoteObjectId = Utils.getRemoteSmartId(mContext, mObjId);
                break;
        }

        // Left null on the turn-off path, so the task returns null whenever mEnbl is false.
        String publicLink = null;
        if (mEnbl) {
            // The link is fetched before any permission changes, so a failed fetch throws before
            // either permission call is sent.
            publicLink = parsePublicLink(fetchPublicLink(remoteObjectId, mode));
            setPermission(remoteObjectId, true);
            // The "ro" value grants the public read-only access to the object.
            setPermissionPublic(remoteObjectId, "ro");
        } else {
            setPermission(remoteObjectId, true);
            // Only public access is removed here, and no link is returned.
            deletePermissionPublic(remoteObjectId);
        }
        return publicLink;
    }

    private ShardLinkVo fetchPublicLink(String objId, String mode) throws IOException {
        ApiNSShardLink apiShardLink = new ApiNSShardLink(mContext);
        apiShardLink.setApiName("SYNO.NoteStation.Shard.Link")
                .setApiMethod(ApiNSShardLink.Method.GET)
                .setApiVersion(1);
        // Each parameter is JSON-encoded by Gson, so a string id abc is sent as "abc" with the
        // quotes included.
        apiShardLink.putParam(SZ_OBJECT_ID, mGson.toJson(objId));
        apiShardLink.putParam(SZ_MODE, mGson.toJson(mode));
        ShardLinkVo vo = apiShardLink.call(ShardLinkVo.class);

        if (vo == null)
            throw new IOException("empty value object");

        BasicVo.ErrorCodeVo error = vo.getError();
        // An error object in the reply takes precedence over any data it carries, and the mapped
        // exception ends the task.
        if (error != null)
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        return vo;
    }

    /**
     * Reads only the URL from the data section, and a reply with no data section fails with
     * IOException instead of returning null.
     */
    private String parsePublicLink(ShardLinkVo vo) throws IOException {
        if (vo == null)
            throw new IOException("Empty ShardLinkVo");

        ShardLinkVo.ShardLinkDataVo data = vo.getData();
        if (data == null)
            throw new IOException("Empty ShardLinkDataVo");

        return data.getURL();
    }

    /**
     * Sends enabled as a JSON boolean, true or false; the returned vo is not used by
     * doNetworkAction.
     */
    private BasicVo setPermission(String objId, boolean enbl) throws IOException {
        ApiNSPermission api = new ApiNSPermission(mContext);
        api.setApiName("SYNO.NoteStation.Permission")
           .setApiMethod(ApiNSPermission.Method.SET)
           .setApiVersion(1);
        api.putParam(SZ_OBJECT_ID, mGson.toJson(objId));
        api.putParam(SZ_ENABLED, mGson.toJson(enbl));
        BasicVo vo = api.call(BasicVo.class);

        if (vo == null)
            throw new IOException("empty value object");

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null)
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        return vo;
    }

    /**
     * The perm string is JSON-encoded like the object id, so ro is sent as "ro".
     */
    private BasicVo setPermissionPublic(String objId, String perm) throws IOException {
        ApiNSPermissionPublic anspp = new ApiNSPermissionPublic(mContext);
        anspp.setApiName("SYNO.NoteStation.Permission.Public")
             .setApiMethod(ApiNSPermissionPublic.Method.SET)
             .setApiVersion(1);
        anspp.putParam(SZ_OBJECT_ID, mGson.toJson(objId));
        anspp.putParam(SZ_PERM, mGson.toJson(perm));
        BasicVo vo = anspp.call(BasicVo.class);

        if (vo == null)
            throw new IOException("empty value object");

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null)
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        return vo;
    }

    /**
     * The DELETE request carries only the object id and no permission value.
     */
    private BasicVo deletePermissionPublic(String objId) throws IOException {
        ApiNSPermissionPublic anspp = new ApiNSPermissionPublic(mContext);
        anspp.setApiName("SYNO.NoteStation.Permission.Public")
                .setApiMethod(ApiNSPermissionPublic.Method.DELETE)
                .setApiVersion(1);
        anspp.putParam(SZ_OBJECT_ID, mGson.toJson(objId));
        BasicVo vo = anspp.call(BasicVo.class);

        if (vo == null)
            throw new IOException("empty value object");

        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null)
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        return vo;
    }
}
