/*
 * Restores one note on the server by its remote object id. The local note id is first mapped to
 * that remote id. If no remote id exists, an empty BasicVo is returned and no request is made.
 * Otherwise a restore request is sent, and its reply goes through assertErrorCodeVo before being
 * returned.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class RestoreNoteOperation extends Operation {

    private final Context mContext;
    private final String mNoteId;

    private static final String SZ_OBJECT_ID = "object_id";


    public RestoreNoteOperation(Context context, String noteId) {
        mContext = context;
        mNoteId = noteId;
    }

    @Override
    public BasicVo perform() throws IOException {
        String remoteObjectId = Utils.getRemoteNoteId(mContext, mNoteId);
        if (TextUtils.isEmpty(remoteObjectId)) {
            return new BasicVo();
        }

        return restoreNote(remoteObjectId);
    }

    private BasicVo restoreNote(String remoteObjectId) throws IOException{
        ApiNSNote apiNSNote = new ApiNSNote(mContext);

        apiNSNote
                .setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.RESTORE)
                .setApiVersion(1);
        // sGson.toJson turns the id into a quoted JSON string, which is the form every parameter
        // here takes.
        apiNSNote.putParam(SZ_OBJECT_ID, sGson.toJson(remoteObjectId));

        BasicVo vo = apiNSNote.call(BasicVo.class);
        assertErrorCodeVo(vo);
        return vo;
    }
}
