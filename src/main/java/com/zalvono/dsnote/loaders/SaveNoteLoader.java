/*
 * Saves a note in the background. When a password is set, the content is first encrypted with
 * AES-256. The content is then written to local storage, the notes row is updated, and a save push
 * is handed to SyncService. File rows for removed attachments are deleted, and
 * FullTextSearchService is started to reindex the note. Callers chain the setters to fill in the
 * note id and whatever changed before the loader runs. The result holds the AESException if
 * encryption fails, otherwise 0.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalvono.dsnote.exceptions.AESException;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.FullTextSearchService;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.tasks.pushactions.SetNoteAction;
import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.ThumbVo;

import java.util.ArrayList;
import java.util.List;

public class SaveNoteLoader extends AsyncTaskLoader<Result<Integer>> {

    private String mNoteId;
    /**
     * A null or empty brief or title leaves the stored value unchanged and is left out of the sync
     * payload.
     */
    private String mBrief = null;
    private String mContent;
    private String mPassword;
    /**
     * Refs of attachments removed from the note. The list is kept by reference and changed
     * temporarily inside updateFileDB.
     */
    private ArrayList<String> mDeleteRefs;
    private String mTitle = null;

    /**
     * Boxed so that null means no location; both must be set for either one to be saved.
     */
    private Double mLatitude;
    private Double mLongitude;

    public SaveNoteLoader(Context context) {
        super(context);
    }

    public SaveNoteLoader setNoteId(String noteId) {
        this.mNoteId = noteId;
        return this;
    }

    public SaveNoteLoader setTitle(String title) {
        mTitle = title;
        return this;
    }

    public SaveNoteLoader setContent(String content) {
        mContent = content;
        return this;
    }

    public SaveNoteLoader setBrief(String brief) {
        mBrief = brief;
        return this;
    }

    public SaveNoteLoader setLatitude(Double latitude) {
        mLatitude = latitude;
        return this;
    }

    public SaveNoteLoader setLongitude(Double longitude) {
        mLongitude = longitude;
        return this;
    }

    public SaveNoteLoader setPassword(String password) {
        mPassword = password;
        return this;
    }

    public SaveNoteLoader setDeleteRefs(ArrayList<String> deleteRefs) {
        mDeleteRefs = deleteRefs;
        return this;
    }

    @Override
    public Result<Integer> loadInBackground() {
        if (!TextUtils.isEmpty(mPassword)) {
            // encrypt content string
            try {
                AES256Cipher cipher = new AES256Cipher();
                // Replaces mContent with the ciphertext, so local storage and the sync payload see
                // only the encrypted text. On failure the loader returns before anything is
                // written.
                mContent = cipher.encrypt(mContent, mPassword);
            } catch (AESException aese) {
                return new Result<>(aese);
            }
        }

        // Store the content locally
        NoteUtils.setContent(mNoteId, mContent);

        // Update db
        updateNoteDB();

        // Queue the save for syncing.
        syncNoteSave();

        // Delete removed file records
        updateFileDB();

        // Indexing starts only after the content and rows are written. syncNoteSave runs before
        // updateFileDB, so its ref-to-file-id lookups happen while those file rows still exist.
        Intent serviceIntent = new Intent(getContext(), FullTextSearchService.class);
        serviceIntent.putExtra("noteId", mNoteId);
        getContext().startService(serviceIntent);

        // 0 marks success. The services started above run on their own, and their outcome is not
        // part of the result.
        return new Result<>(0);
    }

    private void updateNoteDB() {
        ContentValues cv = new ContentValues();

        // Only non-empty values are put, so an empty title or brief keeps the current column
        // value.
        if (!TextUtils.isEmpty(mTitle)) {
            cv.put("title", mTitle);
        }

        if (!TextUtils.isEmpty(mBrief)) {
            cv.put("desc", mBrief);
        }

        // Stored in seconds; for example, 12345678 ms becomes 12345.
        cv.put("mtime", System.currentTimeMillis() / 1000);

        if (mLatitude != null && mLongitude != null) {
            cv.put("latitude", mLatitude);
            cv.put("longitude", mLongitude);
        }

        // Written on every save, so saving without a password marks the note as unencrypted.
        cv.put("encrypt", !TextUtils.isEmpty(mPassword));

        // Delete thumb if it's removed
        if ((null != mDeleteRefs) && (mDeleteRefs.size() > 0)) {
            // Reads the note's thumb JSON and path to see whether the thumbnail came from one of
            // the removed files.
            Cursor cursor = getContext().getContentResolver().query(
                    NoteProvider.CONTENT_URI_NOTES,
                    new String[] {
                            "thumb",
                            "thumb_path"
                    },
                    "object_id = ?",
                    new String[] {
                            mNoteId
                    },
                    null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    Gson gson = new Gson();
                    // A null or empty thumb column parses to null, and then no ref is checked.
                    ThumbVo thumbVo = gson.fromJson(cursor.getString(cursor.getColumnIndex("thumb")), ThumbVo.class);
                    String thumbSource = null;
                    if (thumbVo != null) {
                        for (String deleteRef : mDeleteRefs) {
                            // Each ref is mapped to a file id within this note and compared with
                            // the thumb's source file.
                            thumbSource = Utils.getFileIdByRef(getContext(), deleteRef, mNoteId);
                            // Stop at the first deleted file that is the thumb's source.
                            if (thumbVo.getThumbSource().equals(thumbSource)) {
                                String thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
                                // On a match, the thumbnail file is deleted and both columns are
                                // blanked in the same update as the other fields.
                                NoteUtils.delete(thumbPath);
                                cv.put("thumb", "");
                                cv.put("thumb_path", "");
                                break;
                            }
                        }
                    }
                }
                cursor.close();
            }
        }

        // One update carries every field collected above to the row whose object_id is the note
        // id.
        getContext().getContentResolver().update(NoteProvider.CONTENT_URI_NOTES, cv,
                "object_id = ? ",
                new String[] {mNoteId});
    }

    private void updateFileDB() {
        // There is nothing to delete for a null or empty list.
        if ((null == mDeleteRefs) || (mDeleteRefs.size() == 0)) {
            return;
        }

        // Make query where like:
        // parent_id = {noteId} and (ref = {ref1} or ref = {ref2}...)
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("parent_id = ? ");
        selectionBuilder.append("and (");
        for (int i = 0; i < mDeleteRefs.size(); i++) {
            if (i > 0) selectionBuilder.append(" or ");
            selectionBuilder.append("ref = ?");
        }
        selectionBuilder.append(")");
        // With two refs this gives "parent_id = ? and (ref = ? or ref = ?)": one placeholder for
        // the note id, then one per ref.
        String selection = selectionBuilder.toString();

        // Putting the note id first lines the arguments up with the placeholders, giving for
        // example [noteId, ref1, ref2].
        mDeleteRefs.add(0, mNoteId);
        String[] selectionArgs = mDeleteRefs.toArray(new String[mDeleteRefs.size()]);

        getContext().getContentResolver().delete(NoteProvider.CONTENT_URI_FILES, selection,
                selectionArgs);

        // Takes the note id back out, so the caller's list again holds only refs.
        mDeleteRefs.remove(0);
    }

    private void syncNoteSave() {
        Intent saveIntent = new Intent(getContext(), SyncService.class);

        Bundle args = new Bundle();
        // SyncService reads the action, the request kind and the note id from these extras.
        args.putSerializable("action", SyncService.Action.PUSH);
        args.putSerializable("push", RequestEnum.NOTE_SAVE);
        args.putSerializable("source", mNoteId);

        Gson gson = new Gson();
        SetNoteAction.Data data = new SetNoteAction.Data();

        // An empty title or brief is left out of the payload, matching updateNoteDB.
        if (!TextUtils.isEmpty(mTitle)) {
            data.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(mBrief)) {
            data.setBrief(mBrief);
        }
        // Always sent, and it holds ciphertext when a password was given.
        data.setContent(mContent);
        if (mLatitude != null && mLongitude != null) {
            data.setLatitude(mLatitude);
            data.setLongitude(mLongitude);
        }
        if (!TextUtils.isEmpty(mPassword)) {
            data.setEncrypt(true);
            // The password goes with the payload when the note is encrypted.
            data.setPassword(mPassword);
        }
        // A non-null but empty list still sets an empty list of file infos, whereas updateFileDB
        // returns early in that case.
        if (mDeleteRefs != null) {
            List<FileInfo> deletes = new ArrayList<>();
            for (String ref : mDeleteRefs) {
                String fileId = Utils.getFileIdByRef(getContext(), ref, mNoteId);
                FileInfo info = new FileInfo();
                info.action = "delete";
                // Each removed ref becomes a delete entry keyed by its file id.
                info.fileId = fileId;
                deletes.add(info);
            }
            data.setFileInfos(deletes);
        }

        // The whole payload goes to SyncService as one JSON string under "data".
        args.putString("data", gson.toJson(data));
        saveIntent.putExtras(args);

        getContext().startService(saveIntent);
    }
}
