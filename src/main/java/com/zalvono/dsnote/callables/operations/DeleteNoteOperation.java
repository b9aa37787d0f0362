/*
 * Deletes a note on the server, either into the recycle bin or permanently depending on the
 * recycle flag from the JSON data. The key is parsed by Utils.parseNoteIdSet, and the object id
 * sent is picked from the parsed remote id, a remote id looked up from the local note id, or
 * finally the local note id itself. Server errors surface as IOException through
 * assertErrorCodeVo.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.dsnote.models.NoteIdInfo;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class DeleteNoteOperation extends Operation {
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_RECYCLE   = "recycle";

    private final Context mContext;
    private final String  mSource;
    private final Data mData;

    public DeleteNoteOperation(Context context, String key, String data) {
        mContext = context;
        // Encoded note id set, not a plain id; deleteNote parses it with Utils.parseNoteIdSet.
        mSource = key;
        mData = sGson.fromJson(data, Data.class);
    }

    @Override
    public BasicVo perform() throws IOException {
        return deleteNote();
    }

    private BasicVo deleteNote() throws IOException {
        NoteIdInfo info = Utils.parseNoteIdSet(mSource);

        // use remoteNoteId if provided, otherwise look it up,
        // falling back to the local note id.
        String alternateNoteId = info.getRemoteNoteId();
        if (TextUtils.isEmpty(alternateNoteId)) {
            // Reached only when the key carried no remote id; an empty lookup result moves on to
            // the local id on the next line.
            alternateNoteId = Utils.getRemoteNoteId(mContext, info.getNoteId());
            if (TextUtils.isEmpty(alternateNoteId)) {
                alternateNoteId = info.getNoteId();
            }
        }

        ApiNSNote request = new ApiNSNote(mContext);
        request.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.DELETE)
                .setApiVersion(1);

        request.putParam(SZ_OBJECT_ID, sGson.toJson(alternateNoteId));
        // recycle is always sent, as false when the data did not set it.
        request.putParam(SZ_RECYCLE, sGson.toJson(mData.recycle));

        BasicVo vo = request.call(BasicVo.class);
        assertErrorCodeVo(vo);

        return vo;
    }

    /**
     * Payload holding only the recycle flag, built with Builder and decoded from JSON in the
     * constructor.
     */
    public static class Data {
        private boolean recycle;

        private Data() {}

        public static class Builder {
            private final Data data;

            public Builder() {
                data = new Data();
            }

            public Builder setRecycle(boolean recycle) {
                data.recycle = recycle;
                return this;
            }

            public Data create() {
                return data;
            }
        }
    }
}
