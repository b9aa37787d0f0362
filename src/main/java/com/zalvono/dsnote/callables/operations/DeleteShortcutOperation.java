/*
 * Deletes a shortcut on the server for a notebook, smart notebook, note or tag. perform switches
 * on the category from the JSON data: the first three map the local id in the key to a remote id
 * and send it as object_id, while tags send the key unchanged as tag_id. Both paths call the same
 * Shortcut DELETE API and check the reply with assertErrorCodeVo.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;
import android.util.Log;

import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.net.ApiNSShortcut;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class DeleteShortcutOperation extends Operation {
    private static final String TAG = DeleteShortcutOperation.class.getSimpleName();

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_TAG_ID    = "tag_id";

    private final Context mContext;
    /**
     * Local id of the shortcut's target object; its meaning depends on mData.type.
     */
    private final String  mId;
    private final Data mData;

    public DeleteShortcutOperation(Context context, String key, String data) {
        mContext = context;
        mId = key;
        mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {
        switch (mData.type) {
            case NOTEBOOK: {
                String remoteObjId = Utils.getRemoteNotebookId(mContext, mId);
                // A null remote id means the notebook has no server counterpart, so no request is
                // sent and an empty BasicVo reports the operation as finished.
                if (remoteObjId == null) {
                    Log.w(TAG, "remoteNotebookId == null, notebookId: " + mId);
                    return new BasicVo();
                }
                return deleteObjectShortcut(remoteObjId);
            }
            case SMART: {
                String remoteObjId = Utils.getRemoteSmartId(mContext, mId);
                // Same rule as for notebooks, using the smart notebook id mapping.
                if (remoteObjId == null) {
                    Log.w(TAG, "remoteSmartNotebookId == null, smart notebookId: " + mId);
                    return new BasicVo();
                }
                return deleteObjectShortcut(remoteObjId);
            }
            case NOTE: {
                String remoteObjId = Utils.getRemoteNoteId(mContext, mId);
                // Same rule as for notebooks, using the note id mapping.
                if (remoteObjId == null) {
                    Log.w(TAG, "remoteNoteId == null, noteId: " + mId);
                    return new BasicVo();
                }
                return deleteObjectShortcut(remoteObjId);
            }
            case TAG: {
                // Tag shortcuts need no remote lookup; the key is sent as the tag id unchanged.
                return deleteTagShortcut(mId);
            }
            default: {
                // Any category not listed above is finished without a request.
                return new BasicVo();
            }
        }
    }

    /**
     * notebook, smartnote, note will send remote object id.
     */
    private BasicVo deleteObjectShortcut(String objectId) throws IOException {
        ApiNSShortcut request = new ApiNSShortcut(mContext);
        request.setApiName("SYNO.NoteStation.Shortcut")
                .setApiMethod(ApiNSShortcut.Method.DELETE)
                .setApiVersion(1);

        // The only difference from deleteTagShortcut is the parameter name: object_id here, tag_id
        // there.
        request.putParam(SZ_OBJECT_ID, sGson.toJson(objectId));

        BasicVo vo = request.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    /**
     * Tag shortcut will send tag id.
     */
    private BasicVo deleteTagShortcut(String tagId) throws IOException {
        ApiNSShortcut request = new ApiNSShortcut(mContext);
        request.setApiName("SYNO.NoteStation.Shortcut")
                .setApiMethod(ApiNSShortcut.Method.DELETE)
                .setApiVersion(1);

        request.putParam(SZ_TAG_ID, sGson.toJson(tagId));

        BasicVo vo = request.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    public static class Data {
        /**
         * Selects which id mapping perform uses and whether object_id or tag_id is sent.
         */
        private ShortcutDao.Category type;

        private Data() {}

        public static class Builder {
            private final Data data;

            public Builder() {
                data = new Data();
            }

            public Builder setType(ShortcutDao.Category type) {
                data.type = type;
                return this;
            }

            public Data create() {
                return data;
            }
        }
    }
}
