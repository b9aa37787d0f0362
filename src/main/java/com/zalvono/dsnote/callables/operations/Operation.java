/*
 * Base of the queued server operations. newOperation maps each RequestEnum to a subclass built
 * from a key and a JSON data string; the caller then runs perform, which sends the request and
 * checks the reply with assertErrorCodeVo. When a request fails, handleNoteStationError turns the
 * request type and error code into a ResponseEnum result.
 */
package com.zalvono.dsnote.callables.operations;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.vos.api.BasicVo;

import java.io.IOException;

public abstract class Operation {
    private static final String TAG = Operation.class.getSimpleName();

    /**
     * Single Gson instance shared by every subclass, both to decode data payloads and to encode
     * request parameters.
     */
    protected static Gson sGson = new Gson();

    public static Operation newOperation(Context context,
                                         RequestEnum requestType,
                                         String key,
                                         String data) {
        switch (requestType) {
            case NOTEBOOK_CREATE:
                return new CreateNotebookOperation(context, key, data);
            case NOTEBOOK_RENAME:
            // These three types share one class, and the request type itself is not passed to the
            // constructor.
            case NOTEBOOK_ADD_TO_STACK:
            case NOTEBOOK_REMOVE_FROM_STACK:
                return new SetNotebookOperation(context, key, data);
            case NOTEBOOK_DELETE:
                // This operation takes no payload, so data is ignored; the same holds for
                // NOTE_RESTORE, TAG_DELETE and SMART_DELETE.
                return new DeleteNotebookOperation(context, key);
            case NOTE_CREATE:
                return new CreateNoteOperation(context, key, data);
            case NOTE_COPY:
                return new CopyNoteOperation(context, key, data);
            case NOTE_EDIT:
            case NOTE_MOVE:
            case NOTE_EDIT_TAG:
            case NOTE_SAVE:
            case ATTACHMENT_CREATE:
            case ATTACHMENT_DELETE:
                return new SetNoteOperation(context, key, data);
            case ATTACHMENT_MODIFY:
                return new SetNoteOperationV2(context, key, data);
            case NOTE_MOVE_TO_TRASH:
            // Trash and permanent delete share DeleteNoteOperation; the recycle flag in data tells
            // them apart.
            case NOTE_DELETE:
                return new DeleteNoteOperation(context, key, data);
            case NOTE_RESTORE:
                return new RestoreNoteOperation(context, key);
            case JOINED_EXIT:
                return new ExitJoinedOperation(context, key, data);
            case SHORTCUT_CREATE:
                return new SetShortcutOperation(context, key, data);
            case SHORTCUT_DELETE:
                return new DeleteShortcutOperation(context, key, data);
            case TAG_RENAME:
                return new SetTagOperation(context, key, data);
            case TAG_DELETE:
                return new DeleteTagOperation(context, key);
            case TODO_CREATE:
                return new CreateTodoOperation(context, key, data);
            case TODO_SET:
                return new SetTodoOperation(context, key, data);
            case TODO_DELETE:
                return new DeleteTodoOperation(context, key, data);
            case SMART_CREATE:
                return new CreateSmartOperation(context, key, data);
            case SMART_SET:
                return new SetSmartOperation(context, key, data);
            case SMART_DELETE:
                return new DeleteSmartOperation(context, key);
            case UNKNOWN:
            default:
                return null;
        }
    }

    public abstract BasicVo perform() throws IOException;

    /**
     * Check if the value object carries an error.
     *
     * If there is an error, throw exception built from its error code.
     *
     * @param vo Value Object
     * @throws IOException If vo is null or carries an error.
     */
    public <T extends BasicVo> void assertErrorCodeVo(T vo) throws IOException {
        // A null response is reported as an IOException instead of being passed on.
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo codeVo = vo.getError();
        if (codeVo != null) {
            Log.e(TAG, "assertErrorCodeVo: " + sGson.toJson(vo));
            // The server's numeric code becomes a typed exception through ErrorCode.fromErrorCode,
            // after the full response has been logged.
            throw ApiRequest.ErrorCode.fromErrorCode(codeVo.getCode());
        }
    }

    /**
     * Handle the error from NoteStation.
     *
     * @param requestType request type in enum.
     * @param errorCode error code.
     */
    public static ResponseEnum handleNoteStationError(
            RequestEnum requestType,
            ApiRequest.ErrorCode errorCode) {
        // The error code matters only for NOTE_COPY: SYNONS_ERR_NOTEBOOK_NOT_EXIST gives
        // ERROR_COPY_NO_DEST_NOTEBOOK and any other code gives ERROR_COPY_NO_SOURCE.
        switch (requestType) {
            case NOTE_COPY:
                // destination notebook does not exist
                if (errorCode == ApiRequest.ErrorCode.SYNONS_ERR_NOTEBOOK_NOT_EXIST) {
                    return ResponseEnum.ERROR_COPY_NO_DEST_NOTEBOOK;
                } else {
                    return ResponseEnum.ERROR_COPY_NO_SOURCE;
                }

            case NOTE_EDIT:
            case NOTE_EDIT_TAG:
            case NOTE_SAVE:
            case ATTACHMENT_CREATE:
            case ATTACHMENT_DELETE:
            case ATTACHMENT_MODIFY:
                // report as sync conflict.
                return ResponseEnum.ERROR_SET_CONFLICT;

            // A failed move maps to ERROR_MOVE whatever the code.
            case NOTE_MOVE:
                return ResponseEnum.ERROR_MOVE;

            default:
                return ResponseEnum.ERROR_IGNORE;
        }
    }
}
