package com.zalvono.dsnote.callables.operations;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.dsnote.net.ApiNSTodo;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeleteTodoOperation extends Operation {
    private static final String SZ_OBJECT_ID = "object_id";

    private final Context mContext;
    private final Data mData;

    public DeleteTodoOperation(Context context, String remoteTodoId, String data) {
        mContext = context;
        mData = sGson.fromJson(data, Data.class);
        // A payload without a list gets an empty one, so the add below and the isEmpty check in
        // perform work on a list.
        if (mData.remoteTodoIdList == null) {
            mData.remoteTodoIdList = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(remoteTodoId) && !TextUtils.isEmpty(remoteTodoId)) {
            // The key is appended after the listed ids: data ["a","b"] with key "c" yields
            // ["a","b","c"]; an empty key adds nothing.
            mData.remoteTodoIdList.add(remoteTodoId);
        }
    }

    @Override
    public BasicVo perform() throws IOException {
        // With no ids at all no request is sent and an empty BasicVo is returned.
        if (mData.remoteTodoIdList.isEmpty()) {
            return new BasicVo();
        } else {
            return deleteTodo();
        }
    }

    private BasicVo deleteTodo() throws IOException {
        ApiNSTodo request = new ApiNSTodo(mContext);
        request.setApiName("SYNO.NoteStation.Todo")
                .setApiMethod(ApiNSTodo.Method.DELETE)
                .setApiVersion(1);
        // The whole list is sent as one JSON array in object_id, for example ["a","b","c"].
        request.putParam(SZ_OBJECT_ID, sGson.toJson(mData.remoteTodoIdList));

        BasicVo vo = request.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    public static class Data {
        private List<String> remoteTodoIdList;

        private Data() {}

        public static class Builder {
            private final Data data;

            public Builder() {
                data = new Data();
            }

            public Builder setRemoteTodoIdList(List<String> remoteTodoIdList) {
                data.remoteTodoIdList = remoteTodoIdList;
                return this;
            }

            public Data create() {
                return data;
            }
        }
    }
}
