/*
 * Applies a batch of share-permission changes to a notebook, note or smart notebook on the server.
 * The setters supply the type, local id, enable flag and two lists of SharePrivDao entries.
 * doNetworkAction resolves the remote id, turns sharing on if asked, then sets rw or ro for each
 * update entry and removes each delete entry, choosing a group or user request by the entry's
 * type. The calls run one at a time, and the first failure throws and stops the rest, so changes
 * already sent stay in place.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.daos.SharePrivDao;
import com.zalvono.dsnote.net.ApiNSPermission;
import com.zalvono.dsnote.net.ApiNSPermissionGroup;
import com.zalvono.dsnote.net.ApiNSPermissionUser;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.utils.VoUtils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;
import java.util.List;

public class UpdateDSMUserPermTask extends NetworkTask<Void, Void, Void> {

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_USERNAME = "username";
    private static final String SZ_GROUPNAME = "groupname";
    private static final String SZ_PERM = "perm";
    private static final String SZ_ENABLED = "enabled";

    private final Context mContext;
    private final Gson mGson;

    private int mType;
    private String mObjId;
    private boolean mEnbl;
    /**
     * Entries whose permission is to be set; when null, the update phase is skipped.
     */
    private List<SharePrivDao> mUpdateItems;
    /**
     * Entries whose permission is to be removed; when null, the delete phase is skipped.
     */
    private List<SharePrivDao> mDeleteItems;

    public UpdateDSMUserPermTask(Context context) {
        this.mContext = context;
        this.mGson = new Gson();
    }

    public UpdateDSMUserPermTask setEnbl(boolean enbl) {
        this.mEnbl = enbl;
        return this;
    }

    public UpdateDSMUserPermTask setType(int type) {
        this.mType = type;
        return this;
    }

    public UpdateDSMUserPermTask setObjId(String objId) {
        this.mObjId = objId;
        return this;
    }

    public UpdateDSMUserPermTask setUpdates(List<SharePrivDao> dbItems) {
        this.mUpdateItems = dbItems;
        return this;
    }

    public UpdateDSMUserPermTask setDeletes(List<SharePrivDao> dbItems) {
        this.mDeleteItems = dbItems;
        return this;
    }

    @Override
    protected Void doNetworkAction() throws IOException {
        // If mType matches no case, this stays null and Gson sends null as the object id.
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

        // When mEnbl is false, no permission call is made, so the current sharing state is left
        // unchanged.
        if (mEnbl) {
            setPerm(remoteObjectId, true);
        }

        // Updates run before deletions, so an entry that appears in both lists ends up removed.
        if (mUpdateItems != null) {
            for (SharePrivDao dao : mUpdateItems) {
                String name = dao.getName();
                int type = dao.getType();
                // The int is turned into a string in setGroupPerm and setUserPerm, not here.
                int perm = dao.getPerm();

                // type 1 is a group, anything else a user
                if (type == SharePrivDao.TYPE_GROUP) {
                    setGroupPerm(remoteObjectId, name, perm);
                } else {
                    setUserPerm(remoteObjectId, name, perm);
                }
            }
        }


        if (mDeleteItems != null) {
            for (SharePrivDao dao : mDeleteItems) {
                String name = dao.getName();
                int type = dao.getType();
                if (type == SharePrivDao.TYPE_GROUP) {
                    deleteGroupPerm(remoteObjectId, name);
                } else {
                    deleteUserPerm(remoteObjectId, name);
                }
            }
        }

        return null;
    }

    private BasicVo setPerm(String objId, boolean enbl) throws IOException {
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

    private BasicVo setUserPerm(String objId, String username, int perm) throws IOException {
        ApiNSPermissionUser api = new ApiNSPermissionUser(mContext);
        api.setApiName("SYNO.NoteStation.Permission.User")
                .setApiMethod(ApiNSPermissionUser.Method.SET)
                .setApiVersion(1);
        api.putParam(SZ_OBJECT_ID, mGson.toJson(objId));
        api.putParam(SZ_USERNAME, mGson.toJson(username));

        // PERM_RW gives "rw", and any other value, including one that matches no constant, gives
        // "ro".
        String permS = perm == SharePrivDao.PERM_RW ? "rw" : "ro";
        api.putParam(SZ_PERM, mGson.toJson(permS));

        BasicVo vo = api.call(BasicVo.class);
        // Checking the reply is left to VoUtils.assertNotError, unlike setPerm, which checks its
        // reply inline.
        VoUtils.assertNotError(vo);

        return vo;
    }

    private BasicVo setGroupPerm(String objId, String groupname, int perm) throws IOException {
        ApiNSPermissionGroup api = new ApiNSPermissionGroup(mContext);
        api.setApiName("SYNO.NoteStation.Permission.Group")
                .setApiMethod(ApiNSPermissionGroup.Method.SET)
                .setApiVersion(1);
        api.putParam(SZ_OBJECT_ID, mGson.toJson(objId));
        api.putParam(SZ_GROUPNAME, mGson.toJson(groupname));

        String permS = perm == SharePrivDao.PERM_RW ? "rw" : "ro";
        api.putParam(SZ_PERM, mGson.toJson(permS));

        BasicVo vo = api.call(BasicVo.class);
        VoUtils.assertNotError(vo);

        return vo;
    }

    /**
     * Only the object id and username are sent, with no permission value.
     */
    private BasicVo deleteUserPerm(String objId, String username) throws IOException {
        ApiNSPermissionUser api = new ApiNSPermissionUser(mContext);
        api.setApiName("SYNO.NoteStation.Permission.User")
                .setApiMethod(ApiNSPermissionUser.Method.DELETE)
                .setApiVersion(1);
        api.putParam(SZ_OBJECT_ID, mGson.toJson(objId));
        api.putParam(SZ_USERNAME, mGson.toJson(username));

        BasicVo vo = api.call(BasicVo.class);
        VoUtils.assertNotError(vo);

        return vo;
    }

    /**
     * Sends the group name under the group permission API name, with the DELETE method and no
     * permission value.
     */
    private BasicVo deleteGroupPerm(String objId, String groupname) throws IOException {
        ApiNSPermissionUser api = new ApiNSPermissionUser(mContext);
        api.setApiName("SYNO.NoteStation.Permission.Group")
                .setApiMethod(ApiNSPermissionGroup.Method.DELETE)
                .setApiVersion(1);
        api.putParam(SZ_OBJECT_ID, mGson.toJson(objId));
        api.putParam(SZ_GROUPNAME, mGson.toJson(groupname));

        BasicVo vo = api.call(BasicVo.class);
        VoUtils.assertNotError(vo);

        return vo;
    }
}
