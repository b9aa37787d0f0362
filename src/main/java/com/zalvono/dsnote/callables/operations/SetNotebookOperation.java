/*
 * Pushes a notebook's title and stack to the server, then writes the returned version, ctime and
 * mtime into the local notebook row. perform first resolves the local id to a remote object id.
 * When there is none, it returns an empty BasicVo and sends nothing. setNotebook uses API version
 * 2 when NetUtils reports support for it and version 1 otherwise. Data is filled by Gson from the
 * constructor's JSON string, or built through its Builder.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NotebookSetVo;

import java.io.IOException;

public class SetNotebookOperation extends Operation {

    private final static String SZ_OBJECT_ID = "object_id";
    private final static String SZ_TITLE = "title";
    private final static String SZ_STACK = "stack";

    private final Context mContext;
    private final Data mData;
    private final String mNotebookId;

    public SetNotebookOperation(Context context, String notebookId, String data) {
        mContext = context;
        mNotebookId = notebookId;
        mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {
        String objectId = Utils.getRemoteNotebookId(mContext, mNotebookId);
        if (TextUtils.isEmpty(objectId)) {
            // The notebook has no remote copy yet, so there is nothing to update and no request is
            // made.
            return new BasicVo();
        }

        NotebookSetVo vo = setNotebook(objectId);
        parseResponse(vo);

        return vo;
    }

    private NotebookSetVo setNotebook(String objectId) throws IOException {
        ApiNSNotebook apiRequest = new ApiNSNotebook(mContext);
        apiRequest.setApiName("SYNO.NoteStation.Notebook")
                .setApiMethod(ApiNSNotebook.Method.SET);

        if(NetUtils.supportApi(mContext,"SYNO.NoteStation.Notebook",2)){
            apiRequest.setApiVersion(2);
        }else{
            apiRequest.setApiVersion(1);
        }

        apiRequest.putParam(SZ_OBJECT_ID, sGson.toJson(objectId));

        String title = mData.title;
        String stack = mData.stack;

        // The title is sent only when non-empty, but stack is always sent. A null stack is encoded
        // by Gson as JSON null.
        if (!TextUtils.isEmpty(title)) {
            apiRequest.putParam(SZ_TITLE, sGson.toJson(title));
        }

        apiRequest.putParam(SZ_STACK, sGson.toJson(stack));

        NotebookSetVo vo = apiRequest.call(NotebookSetVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    /**
     * Copies the server's version and times onto the local row named by mNotebookId; a missing
     * data object throws before any update.
     */
    private void parseResponse(NotebookSetVo vo) throws IOException {
        assertErrorCodeVo(vo);

        // get notebook set data
        NotebookSetVo.NotebookSetDataVo notebookSetDataVo = vo.getData();
        if (notebookSetDataVo == null) {
            throw new IOException("empty data value object");
        }

        ContentValues values = new ContentValues();
        values.put("version", notebookSetDataVo.getVer());
        values.put("ctime", notebookSetDataVo.getCtime());
        values.put("mtime", notebookSetDataVo.getMtime());

        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + mNotebookId);
        mContext.getContentResolver().update(uri, values, null, null);
    }

    public static class Data {
        private String title;
        private String stack;

        private Data() {

        }

        public static class Builder {
            final private Data data = new Data();

            public Builder setTitle(String title) {
                data.title = title;
                return this;
            }

            public Builder setStack(String stack) {
                data.stack = stack;
                return this;
            }

            public Data create() {
                return data;
            }
        }
    }

}
