/*
 * Sends a delete request for one notebook by its remote id and wraps the outcome in a Result.
 * There is no payload: only object_id is sent. A null reply throws an IOException, which is logged
 * and returned as a failed Result. A reply with an error code is turned into an exception through
 * ApiRequest.ErrorCode.fromErrorCode.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class DeleteNotebookAction {
    private static final String TAG = DeleteNotebookAction.class.getSimpleName();

    private static final String SZ_OBJECT_ID = "object_id";

    private Context mContext;
    private String mRemoteObjId;

    public DeleteNotebookAction(Context context, String remoteObjId) {
        mContext = context;
        mRemoteObjId = remoteObjId;
    }

    public Result<BasicVo> perform() {
        ApiNSNotebook request = new ApiNSNotebook(mContext);
        request.setApiName("SYNO.NoteStation.Notebook")
                .setApiMethod(ApiNSNotebook.Method.DELETE)
                .setApiVersion(1);

        Gson gson = new Gson();
        // The id is JSON-encoded, so it is sent as a quoted string, or as null when mRemoteObjId
        // is null.
        request.putParam(SZ_OBJECT_ID, gson.toJson(mRemoteObjId));

        try {
            // call returns the parsed reply directly, so perform blocks until the reply arrives or
            // the call fails.
            BasicVo basicVo = request.call(BasicVo.class);
            if (basicVo == null) {
                throw new IOException("empty value object");
            }

            BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
            if (errorCodeVo != null) {
                int err = errorCodeVo.getCode();
                Log.e(TAG, "DeleteNotebookAction: " + err);
                throw ApiRequest.ErrorCode.fromErrorCode(err);
            }
            return new Result<>(basicVo);
        } catch (IOException ioe) {
            Log.e(TAG, "DeleteNotebookAction: ", ioe);
            return new Result<>(ioe);
        }
    }
}
