/*
 * Restores a note on the server. perform looks up the note's remote object id in the local notes
 * table, and restoreNote sends the restore call only when a matching row exists. The outcome comes
 * back as a Result holding either the server's BasicVo or the IOException that stopped the call.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class RestoreNoteAction {
    private static final String TAG = RestoreNoteAction.class.getSimpleName();
    private static final String SZ_OBJECT_ID = "object_id";
    private Context mContext;
    private String mNoteId;

    public RestoreNoteAction(Context context, String noteId) {
        mContext = context;
        mNoteId = noteId;
    }

    public Result<BasicVo> perform() {
        // This empty value object is the success value when no local row matches, so a missing
        // note gives success without any request.
        BasicVo basicVo = new BasicVo();
        Cursor cursor = null;
        String remoteNoteId = null;
        Result<BasicVo> result;

        // Reads only the remote id column, matched on the local object_id key.
        cursor = mContext.getContentResolver().query(
                                                NoteProvider.CONTENT_URI_NOTES,
                                                new String[] {"remote_object_id"},
                                                "object_id = ?",
                                                new String[] {mNoteId}, null
                                            );

        if (cursor != null && cursor.moveToFirst()) {
            remoteNoteId = cursor.getString(cursor.getColumnIndex("remote_object_id"));

            try {
                basicVo = restoreNote(remoteNoteId);
                result = new Result<BasicVo>(basicVo);
            } catch (IOException ioe) {
                Log.e(TAG, "RestoreNoteAction:", ioe);
                result = new Result<BasicVo>(ioe);
            } finally {
                // Closed in finally so the cursor is released whether the call returns or throws.
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            result = new Result<BasicVo>(basicVo);
        }

        return result;
    }

    private BasicVo restoreNote(String remoteNoteId) throws IOException {
        BasicVo basicVo = null;
        Gson gson = new Gson();
        ApiNSNote request = new ApiNSNote(mContext);

        request.setApiName("SYNO.NoteStation.Note")
               .setApiMethod(ApiNSNote.Method.RESTORE)
               .setApiVersion(1);

        // Gson writes the id as a JSON string, so remote id abc is sent as "abc" with its quotes.
        request.putParam(SZ_OBJECT_ID, gson.toJson(remoteNoteId));
        basicVo = request.call(BasicVo.class);

        // A null parse result becomes an IOException, so perform reports it as a failed Result.
        if (basicVo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
        if (errorCodeVo != null) {
            int err = errorCodeVo.getCode();
            Log.e(TAG, "RestoreNoteAction: " + err);
            // A non-null error block means the server refused the call;
            // ApiRequest.ErrorCode.fromErrorCode turns its code into an exception, which is thrown
            // in place of the response.
            throw ApiRequest.ErrorCode.fromErrorCode(err);
        }

        return basicVo;
    }
}
