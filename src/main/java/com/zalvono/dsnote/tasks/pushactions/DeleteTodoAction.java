package com.zalvono.dsnote.tasks.pushactions;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSTodo;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeleteTodoAction {
    private static final String TAG = DeleteTodoAction.class.getSimpleName();

    private static final String SZ_OBJECT_ID = "object_id";

    private Context mContext;
    private Gson mGson;
    /**
     * May contain empty or null entries taken from the payload. perform filters these out before
     * sending.
     */
    private List<String> mRemoteTodoIds;

    public DeleteTodoAction(Context context, String remoteTodoId, String data) {
        mContext = context;

        mGson = new Gson();
        Data object = mGson.fromJson(data, Data.class);
        // A payload without the list leaves this null, so a new list is created to hold the extra
        // id.
        mRemoteTodoIds = object.getRemoteTodoIds();
        if (null == mRemoteTodoIds) {
            mRemoteTodoIds = new ArrayList<>();
        }
        // For example, payload ids [a] plus argument b give [a, b], and an empty argument adds
        // nothing. The list is not de-duplicated, so an id supplied both ways is sent twice.
        if (!TextUtils.isEmpty(remoteTodoId)) {
            mRemoteTodoIds.add(remoteTodoId);
        }
    }

    public Result<BasicVo> perform() {
        ApiNSTodo request = new ApiNSTodo(mContext);
        request.setApiName("SYNO.NoteStation.Todo")
                .setApiMethod(ApiNSTodo.Method.DELETE)
                .setApiVersion(1);

        // Drops null and empty entries. For example, [a, "", null, b] becomes [a, b].
        List<String> remoteTodoIds = new ArrayList<>();
        for (String remoteTodoId : mRemoteTodoIds) {
            if (!TextUtils.isEmpty(remoteTodoId)) {
                remoteTodoIds.add(remoteTodoId);
            }
        }

        // When nothing is left to delete, no request is sent and success is reported with an empty
        // BasicVo.
        if (remoteTodoIds.size() == 0) {
            return new Result<>(new BasicVo());
        }

        request.putParam(SZ_OBJECT_ID, mGson.toJson(remoteTodoIds));

        try {
            BasicVo basicVo = request.call(BasicVo.class);
            if (basicVo == null) {
                Log.e(TAG, "basicVo is null");
                throw new IOException("basicVo is null");
            }

            BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
            if (errorCodeVo != null) {
                int err = errorCodeVo.getCode();
                Log.e(TAG, "DeleteTodoAction: " + err);
                throw ApiRequest.ErrorCode.fromErrorCode(err);
            }
            return new Result<>(basicVo);
        } catch (IOException ioe) {
            Log.e(TAG, "DeleteTodoAction: ", ioe);
            return new Result<>(ioe);
        }
    }

    /**
     * Gson fills remoteTodoIds by field name when parsing the payload. It does not go through the
     * setter.
     */
    public static class Data {

        private List<String> remoteTodoIds;

        public List<String> getRemoteTodoIds() {
            return remoteTodoIds;
        }

        public void setRemoteTodoIdsTodoIds(List<String> remoteTodoIds) {
            this.remoteTodoIds = remoteTodoIds;
        }
    }
}
