/*
 * Removes a user from a shared note's permissions, sending the note's remote id from the key and
 * the username from the JSON data to the Permission.User DELETE API. A null response or a server
 * error becomes an IOException through assertErrorCodeVo.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;

import com.zalvono.dsnote.net.ApiNSPermissionUser;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class ExitJoinedOperation extends Operation {
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_USERNAME  = "username";

    private final Context mContext;
    private final String  mRemoteNoteId;
    private final Data mData;

    public ExitJoinedOperation(Context context, String key, String data) {
        mContext = context;
        mRemoteNoteId = key;
        mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {
        return exitJoined();
    }

    public BasicVo exitJoined() throws IOException {
        ApiNSPermissionUser request = new ApiNSPermissionUser(mContext);
        request.setApiName("SYNO.NoteStation.Permission.User")
                .setApiMethod(ApiNSPermissionUser.Method.DELETE)
                .setApiVersion(1);

        request.putParam(SZ_OBJECT_ID, sGson.toJson(mRemoteNoteId));
        // No check is made on the username; a null one is sent as the JSON literal null.
        request.putParam(SZ_USERNAME, sGson.toJson(mData.username));

        BasicVo vo = request.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    /**
     * Payload holding the username to remove, built with Builder and decoded from JSON in the
     * constructor.
     */
    public static class Data {
        private String username;

        private Data() {}

        public static class Builder {
            private final Data data;

            public Builder() {
                data = new Data();
            }

            public Builder setUsername(String username) {
                data.username = username;
                return this;
            }

            public Data create() {
                return data;
            }
        }
    }
}
