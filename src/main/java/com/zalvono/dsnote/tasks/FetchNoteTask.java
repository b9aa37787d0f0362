/*
 * Fetches one note from the server by its remote id and stores the returned ACL and
 * individual-shared flag in the local notes provider. doNetworkAction maps the local id given to
 * setNoteId to the remote id. fetchNote then builds and sends the request, checks the response and
 * updates the local row before returning the whole response.
 */
package com.zalvono.dsnote.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

public class FetchNoteTask extends NetworkTask<Void, Void, NoteVo> {
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_FIELD = "field";
    private static final String SZ_VERSION = "ver";
    private static final String SZ_SMART_ID = "smart_id";

    private static final String SZ_INDIVIDUAL_SHARED = "individual_shared";
    private static final String SZ_PERM_FROM = "perm_from";

    private final Context mContext;
    private String mNoteId;
    private String mVersion;
    private String mSmartId;

    private String mPermFrom;

    public FetchNoteTask(Context context) {
        mContext = context;
    }

    public FetchNoteTask setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    public FetchNoteTask setVersion(String version) {
        mVersion = version;
        return this;
    }

    @Override
    protected NoteVo doNetworkAction() throws IOException {
        String id = Utils.getRemoteNoteId(mContext, mNoteId);
        String version = mVersion;
        return fetchNote(id, version);
    }

    private NoteVo fetchNote(String noteId, String version) throws IOException {
        Gson gson = new Gson();
        ApiNSNote api = new ApiNSNote(mContext);
        // API version 3 is requested when a smart id is set, and version 1 otherwise.
        api.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.GET)
                .setApiVersion(TextUtils.isEmpty(mSmartId) ? 1 : 3);
        // Each parameter is sent as Gson JSON text, so an id abc goes out with its quotes as
        // "abc".
        api.putParam(SZ_OBJECT_ID, gson.toJson(noteId));
        // The version, perm_from and smart id are each sent only when non-empty; without a
        // version, the request carries no ver parameter.
        if (!TextUtils.isEmpty(version)) {
            api.putParam(SZ_VERSION, gson.toJson(version));
        }

        if (!TextUtils.isEmpty(mPermFrom)) {
            api.putParam(SZ_PERM_FROM, gson.toJson(mPermFrom));
        }

        if (!TextUtils.isEmpty(mSmartId)) {
            // The smart id is mapped from its local form to the remote one before it is sent.
            String remoteSmartId = Utils.getRemoteSmartId(mContext, mSmartId);
            api.putParam(SZ_SMART_ID, gson.toJson(remoteSmartId));
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(SZ_INDIVIDUAL_SHARED, true);
        // field is sent as {"individual_shared":true}; the response's individual-shared value is
        // then stored locally below.
        api.putParam(SZ_FIELD, gson.toJson(jsonObject));

        NoteVo res = api.call(NoteVo.class);
        if (res == null) {
            throw new IOException("empty value object");
        }

        // check error code
        BasicVo.ErrorCodeVo error = res.getError();
        if (error != null) {
            // A server error code is turned into the exception from
            // ApiRequest.ErrorCode.fromErrorCode, and the method stops before any local write.
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        // check data
        NoteVo.NoteDataVo data = res.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("acl", gson.toJson(data.getAcl()));
        contentValues.put("individual_shared", data.isIndividualShared());
        // The row is addressed by the local mNoteId appended to the notes content URI, not by the
        // remote id used in the request.
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
        mContext.getContentResolver().update(uri, contentValues, null, null);

        return res;
    }
}
