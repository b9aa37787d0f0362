/*
 * Creates a notebook on the server from a title and creation time, then writes the returned remote
 * id, version and ctime back into the local notebook row. perform first queries the local row and
 * returns an empty BasicVo without calling the server when that row no longer exists. Data is
 * parsed from the JSON string given to the constructor.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NotebookSetVo;
import com.zalvono.sylib.util.IOUtils;

import java.io.IOException;

public class CreateNotebookOperation extends Operation {

    private static final String SZ_TITLE = "title";
    private static final String SZ_CTIME = "ctime";

    private final Context mContext;
    private final String mNotebookId;
    private final Data mData;

    /**
     * The noteId argument is kept as the local notebook id for both the existence query and the
     * final update.
     */
    public CreateNotebookOperation(Context context, String noteId, String data) {
        this.mContext = context;
        this.mNotebookId = noteId;
        this.mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {

        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + this.mNotebookId);
            cursor = mContext.getContentResolver().query(uri, new String[]{"_id"},
                    null, null, null);
            // A null cursor counts the same as no matching row. The finally block closes the
            // cursor on every path, including this early return.
            if (cursor == null || cursor.getCount() <= 0) {
                return new BasicVo();
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        NotebookSetVo vo = createNotebook();
        parseResponse(vo);
        return vo;
    }

    private NotebookSetVo createNotebook() throws IOException {

        ApiNSNotebook apiNotebook = new ApiNSNotebook(mContext);
        apiNotebook.setApiName("SYNO.NoteStation.Notebook")
                .setApiMethod(ApiNSNotebook.Method.CREATE)
                .setApiVersion(1);
        apiNotebook.putParam(SZ_TITLE, sGson.toJson(mData.title));
        apiNotebook.putParam(SZ_CTIME, sGson.toJson(mData.ctime));

        NotebookSetVo vo = apiNotebook.call(NotebookSetVo.class);
        assertErrorCodeVo(vo);
        return vo;
    }

    private void parseResponse(NotebookSetVo notebookSetVo) throws IOException {

        assertErrorCodeVo(notebookSetVo);

        NotebookSetVo.NotebookSetDataVo notebookSetDataVo = notebookSetVo.getData();
        if (notebookSetDataVo == null) {
            throw new IOException("empty data value object");
        }

        ContentValues fillVal = new ContentValues();
        fillVal.put("remote_object_id", notebookSetDataVo.getObjectId());
        fillVal.put("version", notebookSetDataVo.getVer());
        // Only the object id, version and ctime are stored; no mtime is written for notebooks.
        fillVal.put("ctime", notebookSetDataVo.getCtime());

        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + this.mNotebookId);
        mContext.getContentResolver().update(uri, fillVal, null, null);
    }

    public static class Data {
        private String title;
        /**
         * A primitive long, so 0 is sent when setCtime was never called.
         */
        private long ctime;

        private Data() {
        }

        public static class Builder {
            private final Data data;

            public Builder() {
                data = new Data();
            }

            public Builder setTitle(String title) {
                data.title = title;
                return this;
            }

            public Builder setCtime(long ctime) {
                data.ctime = ctime;
                return this;
            }

            public Data create() {
                return data;
            }
        }
    }
}
