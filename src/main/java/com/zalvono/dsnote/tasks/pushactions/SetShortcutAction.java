/*
 * Adds a shortcut on the server for a notebook, a note or a tag, chosen by the category stored in
 * the queued JSON payload. perform switches on that category and calls one of three helpers.
 * Notebook and note ids are first mapped to their remote ids through Utils, while a tag id is sent
 * as given under a separate tag_id key. Each helper turns a null response or a server error code
 * into an exception and wraps the outcome in a Result.
 */
package com.zalvono.dsnote.tasks.pushactions;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.net.ApiNSShortcut;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public class SetShortcutAction {
    private static final String TAG = SetShortcutAction.class.getSimpleName();
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_TAG_ID = "tag_id";
    private Context mContext;
    private String mId;
    /**
     * Holds only the shortcut category, parsed from JSON in the constructor.
     */
    private Data mData;

    public SetShortcutAction(Context context, String id, String data) {
        mContext = context;
        mId = id;

        Gson gson = new Gson();
        mData = gson.fromJson(data, Data.class);
    }

    public Result<BasicVo> perform() {
        Result<BasicVo> result = null;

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

            // Any other category leaves result null, so the caller gets null rather than a Result.
            default:
                break;
        }

        return result;
    }

    private Result<BasicVo> setNotebookShortcut(String notebookId) {
        BasicVo basicVo = null;
        Result<BasicVo> result;
        String remoteNotebookId = Utils.getRemoteNotebookId(mContext, notebookId);
        // A notebook with no remote id is reported as success with an empty BasicVo, and no
        // request is made.
        if (remoteNotebookId == null) {
            result = new Result<BasicVo>(new BasicVo());
        } else {
            try {
                ApiNSShortcut request = new ApiNSShortcut(mContext);

                request.setApiName("SYNO.NoteStation.Shortcut")
                       .setApiMethod(ApiNSShortcut.Method.SET)
                       .setApiVersion(1);

                // The remote id goes out as a quoted JSON string under object_id; for example, id
                // n7 is sent as "n7".
                request.putParam(SZ_OBJECT_ID, new Gson().toJson(remoteNotebookId));

                basicVo = request.call(BasicVo.class);
                // A null response becomes an IOException, so the catch below reports it as a
                // failed Result.
                if (basicVo == null) {
                    throw new IOException("empty value object");
                }

                BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
                if (errorCodeVo != null) {
                    int err = errorCodeVo.getCode();
                    Log.e(TAG, "setNotebookShortcut: " + err);
                    throw ApiRequest.ErrorCode.fromErrorCode(err);
                }

                result = new Result<BasicVo>(basicVo);

            } catch (IOException ioe) {
                Log.e(TAG, "setNotebookShortcut: ", ioe);
                result = new Result<BasicVo>(ioe);
            }
        }

        return result;
    }

    private Result<BasicVo> setNoteShortcut(String noteId) {
        BasicVo basicVo = null;
        Result<BasicVo> result;
        String remoteNoteId = Utils.getRemoteNoteId(mContext, noteId);
        // Same rule as for notebooks: without a remote note id nothing is sent, and an empty
        // success is returned.
        if (remoteNoteId == null) {
            result = new Result<BasicVo>(new BasicVo());
        } else {
            try {
                ApiNSShortcut request = new ApiNSShortcut(mContext);

                request.setApiName("SYNO.NoteStation.Shortcut")
                       .setApiMethod(ApiNSShortcut.Method.SET)
                       .setApiVersion(1);

                // Notes use the same object_id key as notebooks, so the two requests differ only
                // in the id value.
                request.putParam(SZ_OBJECT_ID, new Gson().toJson(remoteNoteId));

                basicVo = request.call(BasicVo.class);
                if (basicVo == null) {
                    throw new IOException("empty value object");
                }

                BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
                if (errorCodeVo != null) {
                    int err = errorCodeVo.getCode();
                    Log.e(TAG, "setNoteShortcut: " + err);
                    throw ApiRequest.ErrorCode.fromErrorCode(err);
                }

                result = new Result<BasicVo>(basicVo);

            } catch (IOException ioe) {
                Log.e(TAG, "setNotebookShortcut: ", ioe);
                result = new Result<BasicVo>(ioe);
            }
        }

        return result;
    }

    /**
     * There is no remote-id lookup here, so tagId is sent unchanged and this helper never takes
     * the empty-success path.
     */
    private Result<BasicVo> setTagShortcut(String tagId) {
        Result<BasicVo> result;
        BasicVo basicVo;

        try {
            ApiNSShortcut request = new ApiNSShortcut(mContext);

            request.setApiName("SYNO.NoteStation.Shortcut")
                   .setApiMethod(ApiNSShortcut.Method.SET)
                   .setApiVersion(1);

            // The tag_id key, used instead of object_id, marks the target as a tag.
            request.putParam(SZ_TAG_ID, new Gson().toJson(tagId));

            basicVo = request.call(BasicVo.class);
            if (basicVo == null) {
                throw new IOException("empty value object");
            }

            BasicVo.ErrorCodeVo errorCodeVo = basicVo.getError();
            if (errorCodeVo != null) {
                int err = errorCodeVo.getCode();
                Log.e(TAG, "setTagShortcut: " + err);
                throw ApiRequest.ErrorCode.fromErrorCode(err);
            }

            result = new Result<BasicVo>(basicVo);

        } catch (IOException ioe) {
            Log.e(TAG, "setTagShortcut: ", ioe);
            result = new Result<BasicVo>(ioe);
        }

        return result;
    }

    /**
     * Gson target for the payload; its enum type field decides which helper perform calls.
     */
    public static class Data {
        private ShortcutDao.Category type;

        public static final int TYPE_NOTEBOOK_OBJECT = 0;
        public static final int TYPE_NOTE_OBJECT = 1;
        public static final int TYPE_TAG = 2;

        public ShortcutDao.Category getType() {
            return type;
        }

        public Data(ShortcutDao.Category type) {
            this.type = type;
        }
    }
}
