/*
 * Sends a DELETE to the permission-user API that removes a named user from a shared object on the
 * server. The constructor keeps the object's remote id and parses the username from a JSON
 * payload. perform() sends object_id and username in one request and wraps the reply in a Result.
 * A null reply throws an IOException, which is logged and returned as a failed Result. A reply
 * with an error code is turned into an exception through ApiRequest.ErrorCode.fromErrorCode.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSPermissionUser;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class ExitJoinedAction {
    private static final String TAG = ExitJoinedAction.class.getSimpleName();

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_USERNAME = "username";

    private Context mContext;
    /**
     * Server id of the shared object, sent as object_id.
     */
    private String mRemoteObjId;
    private Data mData;

    public ExitJoinedAction(Context context, String remoteObjId, String sData) {
        mContext = context;
        mRemoteObjId = remoteObjId;
        Gson gson = new Gson();
        mData = gson.fromJson(sData, Data.class);
    }

    public Result<BasicVo> perform() {
        ApiNSPermissionUser request = new ApiNSPermissionUser(mContext);
        request.setApiName("SYNO.NoteStation.Permission.User")
                .setApiMethod(ApiNSPermissionUser.Method.DELETE)
                .setApiVersion(1);

        Gson gson = new Gson();
        request.putParam(SZ_OBJECT_ID, gson.toJson(mRemoteObjId));
        // The username is taken from the payload, so the payload decides whose permission entry
        // the request names.
        request.putParam(SZ_USERNAME, gson.toJson(mData.getUsername()));

        try {
            // call returns the parsed reply directly. A null reply is handled the same way as a
            // transport failure.
            BasicVo basicVo = request.call(BasicVo.class);
            if (basicVo == null) {
                throw new IOException("empty value object");
            }

            BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
            if (errorCodeVo != null) {
                int err = errorCodeVo.getCode();
                Log.e(TAG, "ExitJoinedAction: " + err);
                throw ApiRequest.ErrorCode.fromErrorCode(err);
            }
            return new Result<>(basicVo);
        } catch (IOException ioe) {
            Log.e(TAG, "ExitJoinedAction:", ioe);
            return new Result<>(ioe);
        }
    }


    /**
     * The payload has a single username field, which Gson fills by field name from a JSON object
     * with that key.
     */
    public static class Data {

        private String username;

        public String getUsername() {
            return username;
        }

        public Data(final String username) {
            this.username = username;
        }
    }
}
