/*
 * Removes a shortcut on the server for a notebook, a note or a tag, chosen by the category in the
 * JSON payload. perform() dispatches on that category. For notebooks and notes, the local id in
 * mId is first looked up in the matching provider table to find the remote id, which is sent as
 * object_id. For tags, mId itself is sent as tag_id with no lookup. Each path sends a DELETE
 * request and wraps the reply, or an IOException, in a Result. A notebook or note with no local
 * row returns a successful empty BasicVo and sends no request.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSShortcut;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class DeleteShortcutAction {
    private static final String TAG = DeleteShortcutAction.class.getSimpleName();

    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_TAG_ID = "tag_id";

    private Context mContext;
    /**
     * For notebooks and notes this is a local object id. For tags it is sent directly as the tag
     * id.
     */
    private String mId;
    private Data mData;

    public DeleteShortcutAction(Context context, String id, String sData) {
        mContext = context;
        mId = id;
        Gson gson = new Gson();
        mData = gson.fromJson(sData, Data.class);
    }

    public Result<BasicVo> perform() {
        Result<BasicVo> result = null;
        // A category other than the three handled here leaves result null, so the caller gets null
        // instead of a Result.
        switch (mData.getType()) {
            case NOTEBOOK:
                result = setNotebookShortcut(mId);
                break;

            case NOTE:
                result = setNoteShortcut(mId);
                break;

            case TAG:
                result = setTagShortcut(mId);
                break;
        }

        return result;
    }

    public static class Data {

        public static final int TYPE_NOTEBOOK_OBJECT = 0;
        public static final int TYPE_NOTE_OBJECT = 1;
        public static final int TYPE_TAG = 2;

        /**
         * Filled by Gson from the payload by field name. It decides which of the three request
         * paths perform takes.
         */
        private ShortcutDao.Category type;

        public ShortcutDao.Category getType() {
            return type;
        }

        public Data(ShortcutDao.Category type) {
            this.type = type;
        }
    }

    /**
     * Looks up the notebook's remote id in the notebooks table by local object_id and sends a
     * shortcut DELETE for it. A null cursor or no matching row skips the request and falls through
     * to the success result below.
     */
    private Result<BasicVo> setNotebookShortcut(String notebookId) {
        Cursor cursor = mContext.getContentResolver().query(
                NoteProvider.CONTENT_URI_NOTEBOOKS,
                new String[] {
                        "remote_object_id"
                },
                "object_id = ?",
                new String[] {notebookId},
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String remoteObjId = cursor.getString(cursor.getColumnIndex("remote_object_id"));

                // The finally closes the cursor on both the success and the error return, so the
                // close after this block runs only when no row matched.
                try {
                    ApiNSShortcut request = new ApiNSShortcut(mContext);
                    request.setApiName("SYNO.NoteStation.Shortcut")
                            .setApiMethod(ApiNSShortcut.Method.DELETE)
                            .setApiVersion(1);

                    Gson gson = new Gson();
                    request.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));

                    // A null reply becomes an IOException so that it reaches the same catch as a
                    // transport failure.
                    BasicVo basicVo = request.call(BasicVo.class);
                    if (basicVo == null) {
                        throw new IOException("empty value object");
                    }

                    BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
                    if (errorCodeVo != null) {
                        int err = errorCodeVo.getCode();
                        Log.e(TAG, "setNotebookShortcut: " + err);
                        throw ApiRequest.ErrorCode.fromErrorCode(err);
                    }
                    return new Result<>(basicVo);
                } catch (IOException ioe) {
                    Log.e(TAG, "setNotebookShortcut: ", ioe);
                    return new Result<>(ioe);
                } finally {
                    cursor.close();
                }
            }

            cursor.close();
        }

        // no matching local row: report success instead of a failed result
        return new Result<>(new BasicVo());
    }

    /**
     * Follows the same steps as setNotebookShortcut, except that the remote id comes from the
     * notes table. The request itself is built the same way.
     */
    private Result<BasicVo> setNoteShortcut(String noteId) {
        Cursor cursor = mContext.getContentResolver().query(
                NoteProvider.CONTENT_URI_NOTES,
                new String[] {
                        "remote_object_id"
                },
                "object_id = ?",
                new String[] {noteId},
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // For a note that was never pushed this may be null. It is still sent,
                // JSON-encoded as null.
                String remoteObjId = cursor.getString(cursor.getColumnIndex("remote_object_id"));

                try {
                    ApiNSShortcut request = new ApiNSShortcut(mContext);
                    request.setApiName("SYNO.NoteStation.Shortcut")
                            .setApiMethod(ApiNSShortcut.Method.DELETE)
                            .setApiVersion(1);

                    Gson gson = new Gson();
                    request.putParam(SZ_OBJECT_ID, gson.toJson(remoteObjId));

                    BasicVo basicVo = request.call(BasicVo.class);
                    if (basicVo == null) {
                        throw new IOException("empty value object");
                    }

                    BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
                    if (errorCodeVo != null) {
                        int err = errorCodeVo.getCode();
                        Log.e(TAG, "setNoteShortcut: " + err);
                        throw ApiRequest.ErrorCode.fromErrorCode(err);
                    }
                    return new Result<>(basicVo);
                } catch (IOException ioe) {
                    Log.e(TAG, "setNotebookShortcut: ", ioe);
                    return new Result<>(ioe);
                } finally {
                    cursor.close();
                }
            }

            cursor.close();
        }

        // no matching local row: report success instead of a failed result
        return new Result<>(new BasicVo());
    }

    /**
     * Tags need no local lookup. tagId is sent as tag_id rather than object_id, so this path never
     * falls back to the empty success result.
     */
    private Result<BasicVo> setTagShortcut(String tagId) {
        try {
            ApiNSShortcut request = new ApiNSShortcut(mContext);
            request.setApiName("SYNO.NoteStation.Shortcut")
                    .setApiMethod(ApiNSShortcut.Method.DELETE)
                    .setApiVersion(1);

            Gson gson = new Gson();
            request.putParam(SZ_TAG_ID, gson.toJson(tagId));

            BasicVo basicVo = request.call(BasicVo.class);
            if (basicVo == null) {
                throw new IOException("empty value object");
            }

            BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
            if (errorCodeVo != null) {
                int err = errorCodeVo.getCode();
                Log.e(TAG, "setTagShortcut: " + err);
                throw ApiRequest.ErrorCode.fromErrorCode(err);
            }
            return new Result<>(basicVo);
        } catch (IOException ioe) {
            Log.e(TAG, "setTagShortcut: ", ioe);
            return new Result<>(ioe);
        }
    }
}
