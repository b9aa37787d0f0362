/*
 * Loads one note for display on a worker thread and returns it as a Result. If the note's content
 * file is missing locally and a network is reported, it first fetches the note from the server by
 * its remote id. It then writes the returned fields into the notes provider, stores the content,
 * upserts the attachments and queues full-text indexing. Next it requires the content file to
 * exist, takes the permission from a smart-notebook row for the given notebook id when one
 * matches, and builds a NoteDao from the note row. Observers on the note and shortcut URIs trigger
 * reloads, and mResult caches the last result so a restart can redeliver it.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.daos.NoteDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.OwnerVo;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.dsnote.workers.FullTextSearchWorker;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FetchNoteLoader extends AsyncTaskLoader<Result<NoteDao>> {

    private static final String TAG = FetchNoteLoader.class.getSimpleName();

    /**
     * Request parameter key under which fetchNote sends the remote id, JSON-encoded.
     */
    public static final String SZ_OBJECT_ID = "object_id";

    private final Gson mGson;

    /**
     * Last delivered result, kept so onStartLoading can redeliver it at once and skip a reload
     * when nothing changed; cleared in onReset.
     */
    private Result<NoteDao> mResult;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the loader must be
     * built on a Looper thread and onChange runs there. onContentChanged forces a load while
     * started and otherwise flags the change for takeContentChanged in onStartLoading.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications () {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange (boolean selfChange) {
            onContentChanged();
        }
    };

    /**
     * Works like mObserver but watches the note's shortcut URI, so adding or removing a shortcut
     * refreshes the shortcut flag in the NoteDao.
     */
    private ContentObserver mShortcutObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications () {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange (boolean selfChange) {
            onContentChanged();
        }
    };
    
    /**
     * Used only to look up a smart-notebook row and, if one matches, recorded on the NoteDao.
     */
    private final String mNotebookId;
    /**
     * Local note id; it keys the content file, both provider URIs and the parent_id of attachment
     * rows.
     */
    private final String mNoteId;

    public FetchNoteLoader(Context context, String notebookId, String noteId) {
        super(context);
        mNotebookId = notebookId;
        mNoteId = noteId;
        mGson = new Gson();
    }

    /**
     * Returns Result(exception) when the remote fetch throws or the content file is still missing
     * afterwards, Result(null) when no note row is found, and Result(NoteDao) otherwise.
     */
    @Override
    public Result<NoteDao> loadInBackground() {
        File file = NoteUtils.getContentFile(mNoteId);
        // The server is contacted only when local content is missing and a network is reported.
        // With no network or no mapped remote id, control falls through, and a missing file then
        // yields FileNotFoundException below.
        if ((file == null || !file.exists()) && NetworkUtil.isNetworkConnected(getContext())) {
            String remoteId = Utils.getRemoteNoteId(getContext(), mNoteId);
            if (!TextUtils.isEmpty(remoteId)) {
                try {
                    NoteVo vo = fetchNote(remoteId);
                    parseNote(vo);
                } catch (Exception e) {
                    Log.e(TAG, "FetchNoteLoader: ", e);
                    // Any failure from the request or from writing the fetched data ends the load
                    // here with the exception, skipping the local checks.
                    return new Result<>(e);
                }
            }
        }
        // Resolved again because parseNote may just have written the content file.
        file = NoteUtils.getContentFile(mNoteId);
        if (file == null) {
            return new Result<>(new FileNotFoundException("file == null"));
        }
        if (!file.exists()) {
            return new Result<>(new FileNotFoundException(file.getPath()));
        }
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = null;
        NoteDao result = null;
        boolean isFromSmartNotebook = false;
        String perm = null;
        try {
            // A row comes back only if mNotebookId names a smart notebook. In that case its perm
            // replaces the note's own perm.
            cursor = cr.query(Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS + "/" + mNotebookId),
                    new String[] {"perm"},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int permIndex = cursor.getColumnIndex("perm");
                perm = cursor.getString(permIndex);
                isFromSmartNotebook = true;
            }
        } finally {
            // Closed here because the same variable is reused for the note query below.
            IOUtils.closeSilently(cursor);
        }
        try {
            // A null projection loads every column, including perm, which is needed when no smart
            // notebook matched.
            cursor = cr.query(Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId),
                    null,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int objectIdIndex = cursor.getColumnIndex("object_id");
                String objectId = cursor.getString(objectIdIndex);

                int titleIndex = cursor.getColumnIndex("title");
                String title = cursor.getString(titleIndex);

                int descIndex = cursor.getColumnIndex("desc");
                String brief = cursor.getString(descIndex);

                int encryptIndex = cursor.getColumnIndex("encrypt");
                boolean encrypt = (cursor.getInt(encryptIndex) == 1);

                int createTimeIndex = cursor.getColumnIndex("ctime");
                long createTime = cursor.getLong(createTimeIndex);

                int modifyTimeIndex = cursor.getColumnIndex("mtime");
                long modifyTime = cursor.getLong(modifyTimeIndex);

                int recycleIndex = cursor.getColumnIndex("recycle");
                boolean recycle = (cursor.getInt(recycleIndex) == 1);

                // Attachment count and shortcut state come from separate lookups keyed by the
                // note's object id, not from this row.
                int attachmentCount = NoteUtils.getNoteAttachmentCount(getContext(), objectId);

                int thumbIndex = cursor.getColumnIndex("thumb");
                String thumbJson = cursor.getString(thumbIndex);
                // The thumb and acl columns hold the Gson JSON that parseNote writes. A null
                // column makes Gson return null.
                ThumbVo thumb = mGson.fromJson(thumbJson, ThumbVo.class);

                int parentIdIndex = cursor.getColumnIndex("parent_id");
                String parentId = cursor.getString(parentIdIndex);

                boolean shortcut = NoteUtils.isShortcut(getContext(), ShortcutDao.Category.NOTE, objectId);

                int ownerIndex = cursor.getColumnIndex("owner");
                long owner = cursor.getLong(ownerIndex);

                int aclIndex = cursor.getColumnIndex("acl");
                String aclJson = cursor.getString(aclIndex);
                AclVo acl = mGson.fromJson(aclJson, AclVo.class);

                int sourceUrlIndex = cursor.getColumnIndex("source_url");
                String sourceUrl = cursor.getString(sourceUrlIndex);

                // Without a smart-notebook match, the note row's perm is used as is, even when
                // null. From a smart notebook, only a null perm is replaced.
                if (!isFromSmartNotebook) {
                    int permIndex = cursor.getColumnIndex("perm");
                    perm = cursor.getString(permIndex);
                } else if (perm == null) {
                    // a smart notebook without its own permission falls back to owner access
                    perm = "owner";
                }

                result = NoteDao.createNoteDao(objectId,
                        title,
                        brief,
                        encrypt,
                        createTime,
                        modifyTime,
                        recycle,
                        attachmentCount,
                        thumb,
                        parentId,
                        shortcut,
                        owner,
                        acl,
                        perm,
                        sourceUrl);
                // parentId stays the note's real notebook; the smart notebook id is carried
                // separately on the NoteDao.
                if (isFromSmartNotebook) {
                    result.setFromSmartNotebook(true);
                    result.setNotebookId(mNotebookId);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
        // result is still null when no note row matched, so callers get a Result holding null
        // rather than an exception.
        return new Result<>(result);
    }

    /**
     * A result arriving after reset is released and dropped. Otherwise it replaces the cache and
     * is passed on only while started, so a stopped loader keeps it for the next start. The old
     * result is released only when it is a different object, because onStartLoading redelivers the
     * same one.
     */
    @Override
    public void deliverResult (Result<NoteDao> data) {
        if(isReset()){
            releaseResources(data);
            return;
        }
        Result<NoteDao> oldData = mResult;
        mResult = data;
        if (isStarted()) {
            super.deliverResult(mResult);
        }
        if (oldData != null && oldData != mResult) {
            releaseResources(oldData);
        }
    }

    /**
     * Unregistering before registering keeps each observer registered once across repeated starts.
     * notifyForDescendants is true, so changes under child URIs also count. A load runs on the
     * first start or when a change was flagged while stopped.
     */
    @Override
    protected void onStartLoading () {
        if (mResult != null) {
            deliverResult(mResult);
        }
        Uri noteUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getContext().getContentResolver().registerContentObserver(noteUri, true, mObserver);
        Uri shortcutUri = Uri.parse(NoteProvider.CONTENT_URI_SHORTCUTS + "/" + mNoteId);
        getContext().getContentResolver().unregisterContentObserver(mShortcutObserver);
        getContext().getContentResolver().registerContentObserver(shortcutUri, true, mShortcutObserver);
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    /**
     * A load canceled here reports its result to onCanceled instead of deliverResult.
     */
    @Override
    protected void onStopLoading () {
        cancelLoad();
    }

    @Override
    public void onCanceled (Result<NoteDao> dao) {
        super.onCanceled(dao);
        releaseResources(dao);
    }

    /**
     * Stops any running load, then drops the cache, then unregisters both observers so change
     * notifications no longer reach a reset loader.
     */
    @Override
    protected void onReset () {
        super.onReset();
        onStopLoading();
        if (mResult != null) {
            releaseResources(mResult);
            mResult = null;
        }
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        if (mShortcutObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mShortcutObserver);
            mShortcutObserver = null;
        }
    }

    /**
     * Sends a version 1 GET with the remote id JSON-encoded, so abc goes out as "abc" with quotes.
     * A null reply raises IOException, and a server error code becomes the exception that
     * fromErrorCode returns, so a returned NoteVo never carries an error.
     */
    private NoteVo fetchNote(String remoteId) throws Exception {
        ApiNSNote api = new ApiNSNote(getContext());
        api.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.GET)
                .setApiVersion(1);
        api.putParam(SZ_OBJECT_ID, mGson.toJson(remoteId));
        NoteVo result = api.call(NoteVo.class);
        if (result == null) {
            throw new IOException("Empty value object");
        }
        BasicVo.ErrorCodeVo error = result.getError();
        if (error != null) {
            int code = error.getCode();
            throw ApiRequest.ErrorCode.fromErrorCode(code);
        }
        return result;
    }

    /**
     * Updates the local notes row whose remote_object_id matches, saves the content under mNoteId
     * and upserts the attachments. It then queues indexing, after the content is written. A null
     * vo or null data changes nothing. tags, thumb and acl are stored as Gson JSON, the form
     * loadInBackground parses back.
     */
    private void parseNote(NoteVo vo) {
        if (vo == null) {
            return;
        }
        NoteVo.NoteDataVo data = vo.getData();
        if (data == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("remote_object_id", data.getObjectId());
        values.put("source_url", data.getSourceURL());
        values.put("tags", mGson.toJson(data.getTags()));
        values.put("latitude", data.getLatitude());
        values.put("longitude", data.getLongitude());
        values.put("title", data.getTitle());
        values.put("thumb", mGson.toJson(data.getThumb()));
        values.put("desc", data.getBrief());
        OwnerVo ownerVo = data.getOwner();
        // Records the owner's display name for the uid before only the uid is stored in the row.
        NetUtils.setOwner(getContext(), ownerVo.getUID(), ownerVo.getDisplayName());
        values.put("owner", ownerVo.getUID());
        values.put("acl", mGson.toJson(data.getAcl()));
        values.put("version", data.getVer());
        values.put("mtime", data.getMtime());
        values.put("ctime", data.getCtime());
        values.put("recycle", data.isRecycle());
        values.put("encrypt", data.isEncrypt());
        values.put("latitude", data.getLatitude());
        values.put("longitude", data.getLongitude());
        values.put("location", data.getLocation());

        ContentResolver cr = getContext().getContentResolver();
        // Matches by remote id and never inserts, so nothing is written if no local row carries
        // that remote_object_id.
        cr.update(NoteProvider.CONTENT_URI_NOTES,
                values,
                "remote_object_id = ? ",
                new String[] {data.getObjectId()});
        String content = data.getContent();
        NoteUtils.setContent(mNoteId, content);
        parseAttachment(mNoteId, data.getAttachment());
        FullTextSearchWorker.enqueueIndexNote(getContext(), mNoteId);
    }

    /**
     * Each map key is the remote file id, and a row is matched by remote id and parent note
     * together. ctime is set to the current time in seconds on every sync; for example, 12345678
     * ms gives 12345.
     */
    private void parseAttachment(String parentId, HashMap<String, AttachmentVo> vos) {
        if (vos == null) {
            return;
        }
        for (Map.Entry<String, AttachmentVo> entry : vos.entrySet()) {
            String key = entry.getKey();
            AttachmentVo value = entry.getValue();
            ContentValues values = new ContentValues();
            values.put("remote_file_id", key);
            values.put("md5", value.getMD5());
            values.put("filename", value.getName());
            values.put("size", value.getSize());
            values.put("width", value.getWidth());
            values.put("height", value.getHeight());
            values.put("type", value.getType());
            values.put("convert", value.isConvert());
            values.put("rotate", value.isRotate());
            values.put("source", value.getSource());
            values.put("ctime", System.currentTimeMillis() / 1000);
            String ref = value.getRef();
            // ref is written only when non-empty, so an update never clears a ref already stored.
            if (!TextUtils.isEmpty(ref)) {
                values.put("ref", ref);
            }
            values.put("parent_id", parentId);
            ContentResolver cr = getContext().getContentResolver();
            int update = cr.update(NoteProvider.CONTENT_URI_FILES,
                    values,
                    "remote_file_id = ? and " +
                            "parent_id = ? ",
                    new String[] {key, parentId});
            // unknown attachment: insert it with the remote id as local id
            if (update <= 0) {
                // file_id is added only for the insert, so rows that already exist keep their
                // local file_id on update.
                values.put("file_id", key);
                cr.insert(NoteProvider.CONTENT_URI_FILES, values);
            }
        }
    }

    private void releaseResources(Result<NoteDao> data) {

    }
}
