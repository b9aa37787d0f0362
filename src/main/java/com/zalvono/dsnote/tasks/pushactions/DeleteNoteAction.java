/*
 * Sends a delete request for one note, identified by its remote id, with a recycle flag taken from
 * a JSON payload. perform() builds the request, sends it and wraps the reply in a Result. A null
 * reply throws an IOException, which is logged and returned as a failed Result. A reply with an
 * error code is turned into an exception through ApiRequest.ErrorCode.fromErrorCode.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class DeleteNoteAction {
    private static final String TAG = DeleteNoteAction.class.getSimpleName();

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_RECYCLE = "recycle";

    private Context mContext;
    /**
     * Server-side id of the note, sent as object_id. No local lookup is made.
     */
    private String mRemoteObjId;
    private Data mData;

    public DeleteNoteAction(Context context, String remoteObjId, String sData) {
        mContext = context;
        mRemoteObjId = remoteObjId;
        Gson gson = new Gson();
        // Parsed once here. perform reads recycle from it, so the string has to be a JSON object
        // carrying that key.
        mData = gson.fromJson(sData, Data.class);
    }

    public Result<BasicVo> perform() {
        ApiNSNote request = new ApiNSNote(mContext);
        request.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.DELETE)
                .setApiVersion(1);

        Gson gson = new Gson();
        request.putParam(SZ_OBJECT_ID, gson.toJson(mRemoteObjId));
        // Because the value is JSON-encoded, the flag is sent as true or false.
        request.putParam(SZ_RECYCLE, gson.toJson(mData.isRecycle()));

        try {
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
            Log.e(TAG, "DeleteNoteAction:", ioe);
            return new Result<>(ioe);
        }
    }


    /**
     * Holds only the recycle flag, which Gson maps from the JSON key of the same name.
     */
    public static class Data {

        private boolean recycle;

        public boolean isRecycle() {
            return recycle;
        }

        public Data(final boolean recycle) {
            this.recycle = recycle;
        }
    }
}
