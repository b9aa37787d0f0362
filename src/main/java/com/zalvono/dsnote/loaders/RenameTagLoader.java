/*
 * Renames a tag locally on a background thread and queues the rename for the server. It first
 * derives the new tag id from the new title and refuses the change if another tag already uses
 * that id. It then rewrites the title inside every note listed in the tag's items, repoints
 * shortcuts, updates the tag row's id and title, and finally starts SyncService. Notes and
 * shortcuts change before the tag row, so the duplicate check has to come first.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetTagOperation;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The Integer is the tag-row update count. It is -1 when the new id belongs to another tag or the
 * update hits a constraint failure, and null for an empty id or new title.
 */
public class RenameTagLoader extends AsyncTaskLoader<Integer> {
    private final String mTagId;
    private final String mOrigTitle;
    private final String mNewTitle;
    private final Gson mGson;

    public RenameTagLoader(Context context, String tagId, String orig, String newTitle) {
        super(context);
        mTagId = tagId;
        mOrigTitle = orig;
        mNewTitle = newTitle;
        mGson = new Gson();
    }

    @Override
    public Integer loadInBackground() {
        if(TextUtils.isEmpty(mTagId)){
            return null;
        }
        if(TextUtils.isEmpty(mNewTitle)){
            return null;
        }
        String newTagId = Utils.createTagId(mNewTitle, getContext());
        // When the derived id equals the current id, the lookup is skipped, because the tag's own
        // row would match and block a rename that keeps the same id.
        if(!newTagId.equals(mTagId) && tagExists(newTagId)){
            return -1;
        }
        // 0. get all the notes of the tag and rename the tag in each of them
        Cursor cursor = null;
        try{
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_TAGS + "/" + Uri.encode(mTagId));
            cursor = getContext().getContentResolver().query(uri, new String[]{"items"}, null, null, null);
            if(cursor!=null && cursor.moveToFirst()){
                Type arrayType = new TypeToken<ArrayList<String>>(){}.getType();
                // The items column holds a JSON array of note ids. If Gson parses it to null, for
                // example from a null column value, no notes are touched.
                String json = cursor.getString(cursor.getColumnIndex("items"));
                ArrayList<String> items = mGson.fromJson(json, arrayType);
                if(items!=null){
                    for(String noteId:items){
                        updateNoteDB(noteId, mOrigTitle, mNewTitle);
                    }
                }
            }
        }finally {
            IOUtils.closeSilently(cursor);
        }

        // 1. point the shortcut to the new tag ID computed above
        updateShortcutDB(mTagId, newTagId);
        // 2. update the tag DB ( tag_id / title )
        ContentValues values = new ContentValues();
        values.put("tag_id", newTagId);
        values.put("title", mNewTitle);
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_TAGS + "/" + Uri.encode(mTagId));
        // 3. apply updates to the server
        try{
            // A new id that already exists is refused above, before notes and shortcuts change;
            // a constraint failure here is still caught.
            int updatedRow = getContext().getContentResolver().update(uri, values, null, null);
            // The push uses the old id mTagId as its source, together with the new title. It is
            // reached only when the row update returns without a constraint failure.
            syncTagRename(mTagId, mNewTitle);
            return updatedRow;
        }catch (SQLiteConstraintException e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Notes store tags by title, not by id. The JSON tags array is scanned, and only the first
     * entry equal to the original title is replaced. The array is written back even when nothing
     * matched, which leaves its content unchanged.
     */
    private void updateNoteDB(String noteId, String orig, String newTitle){
        Cursor cursor = null;
        try{
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            cursor = getContext().getContentResolver().query(uri, new String[]{"tags"}, null, null, null);
            if(cursor!=null && cursor.moveToFirst()){
                Type arrayType = new TypeToken<ArrayList<String>>(){}.getType();
                String json = cursor.getString(cursor.getColumnIndex("tags"));
                ArrayList<String> tags = mGson.fromJson(json, arrayType);
                if(tags!=null){
                    for(int i = 0 ; i < tags.size() ; i ++){
                        if(tags.get(i).equals(orig)){
                            tags.set(i, newTitle);
                            break;
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("tags", mGson.toJson(tags));
                    getContext().getContentResolver().update(uri, values, null, null);
                }
            }
        }finally {
            IOUtils.closeSilently(cursor);
        }

    }

    /**
     * Shortcuts are found through the old id in the URI, and their ref_object_id is set to the new
     * id, so they follow the id change made to the tag row.
     */
    private void updateShortcutDB(String oldTagId, String newTagId){
        ContentValues values = new ContentValues();
        values.put("ref_object_id", newTagId);
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_SHORTCUTS + "/" + Uri.encode(oldTagId));
        getContext().getContentResolver().update(uri, values, null, null);
    }

    /**
     * Returns true when the provider gives back at least one row for the id; a null cursor counts
     * as absent. The id is URI-encoded, so an id containing a slash or another reserved character
     * stays a single path segment.
     */
    private boolean tagExists(String tagId){
        Cursor cursor = null;
        try{
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_TAGS + "/" + Uri.encode(tagId));
            cursor = getContext().getContentResolver().query(uri, new String[]{"tag_id"}, null, null, null);
            return cursor!=null && cursor.moveToFirst();
        }finally {
            IOUtils.closeSilently(cursor);
        }
    }

    private void syncTagRename(String tagId, String newTitle){
        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.TAG_RENAME);
        bundle.putSerializable("source", tagId);
        SetTagOperation.Data data = new SetTagOperation.Data.Builder()
                .setTitle(newTitle)
                .create();
        bundle.putString("data", mGson.toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);
    }
}
