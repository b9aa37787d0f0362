/*
 * Registers a notebook, smart notebook, note or tag as a shortcut on the server. mData.type
 * chooses the path. Notebook, smart and note ids are translated to remote object ids and sent as
 * object_id, while a tag id is sent unchanged as tag_id. Nothing is written locally.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;
import android.util.Log;

import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.net.ApiNSShortcut;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class SetShortcutOperation extends Operation {

    private static final String TAG = SetShortcutOperation.class.getSimpleName();

    private final static String SZ_OBJECT_ID = "object_id";
    private final static String SZ_TAG_ID = "tag_id";

    private final Context mContext;
    private final Data mData;
    private final String mId;

    public SetShortcutOperation(Context context, String id, String data) {
        mContext = context;
        mId = id;
        mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {
        // Every case returns directly. Categories not listed fall to default and return an empty
        // BasicVo without a request.
        switch (mData.type) {
            case NOTEBOOK: {
                String objectId = Utils.getRemoteNotebookId(mContext, mId);
                // A null remote id means the item has no remote copy yet; the id is logged and
                // nothing is sent. Only null is checked here, not an empty string.
                if (objectId == null) {
                    Log.w(TAG, "remoteNotebookId == null, notebookId: " + mId);
                    return new BasicVo();
                }
                return setObjectShortcut(objectId);
            }

            case SMART: {
                String objectId = Utils.getRemoteSmartId(mContext, mId);
                if (objectId == null) {
                    Log.w(TAG, "remoteSmartNotebookId == null, smart notebookId: " + mId);
                    return new BasicVo();
                }
                return setObjectShortcut(objectId);
            }

            case NOTE: {
                String objectId = Utils.getRemoteNoteId(mContext, mId);
                if (objectId == null) {
                    Log.w(TAG, "remoteNoteId == null, noteId: " + mId);
                    return new BasicVo();
                }
                return setObjectShortcut(objectId);
            }

            case TAG: {
                // Unlike the other cases, the tag id is not translated.
                return setTagShortcut(mId);
            }

            default:
                return new BasicVo();
        }
    }

    /**
     * Sends the shortcut request with object_id; setTagShortcut differs only in sending tag_id
     * instead.
     */
    private BasicVo setObjectShortcut(String objectId) throws IOException {
        ApiNSShortcut apiRequest = new ApiNSShortcut(mContext);
        apiRequest.setApiName("SYNO.NoteStation.Shortcut")
                .setApiMethod(ApiNSShortcut.Method.SET)
                .setApiVersion(1);

        apiRequest.putParam(SZ_OBJECT_ID, sGson.toJson(objectId));

        BasicVo vo = apiRequest.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    private BasicVo setTagShortcut(String tagId) throws IOException {
        ApiNSShortcut apiRequest = new ApiNSShortcut(mContext);
        apiRequest.setApiName("SYNO.NoteStation.Shortcut")
                .setApiMethod(ApiNSShortcut.Method.SET)
                .setApiVersion(1);

        apiRequest.putParam(SZ_TAG_ID, sGson.toJson(tagId));

        BasicVo vo = apiRequest.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    public static class Data {
        private ShortcutDao.Category type;

        private Data() {

        }

        public static class Builder {
            final private Data data = new Data();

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
