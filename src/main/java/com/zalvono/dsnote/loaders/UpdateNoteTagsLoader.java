/*
 * Applies a set of tag choices to one note. The map passed to setTags pairs each tag title with
 * whether it is selected. The note's tags column receives the selected titles as a JSON array.
 * Each tag's items list gains or loses the note id, a tag is created when a selected title has no
 * row, and a tag is deleted when its last note leaves. Local writes happen first, then a
 * NOTE_EDIT_TAG push carries the selected titles to SyncService.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetNoteOperation;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateNoteTagsLoader extends AsyncTaskLoader<Result<Integer>> {

    private final Gson mGson;
    private String mNoteId;
    /**
     * Keys keep insertion order, so the selected titles are stored and synced in the order they
     * were added.
     */
    private LinkedHashMap<String, Boolean> map;

    public UpdateNoteTagsLoader(@NonNull Context context) {
        super(context);
        mGson = new Gson();
    }

    public UpdateNoteTagsLoader setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    public UpdateNoteTagsLoader setTags(LinkedHashMap<String, Boolean> tags) {
        map = tags;
        return this;
    }

    @Override
    public Result<Integer> loadInBackground() {
        // A missing note id is returned as a failed Result before any table is touched.
        if (TextUtils.isEmpty(mNoteId)) {
            return new Result<>(new Exception("empty noteId"));
        }

        List<String> allTags = new ArrayList<>();
        List<String> selectedTags = new ArrayList<>();
        List<String> unselectedTags = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            String title = entry.getKey();
            boolean isSelected = entry.getValue();
            if (isSelected) {
                selectedTags.add(title);
            } else {
                unselectedTags.add(title);
            }
            allTags.add(title);
        }

        Collections.sort(allTags, (o1, o2) -> o1.compareToIgnoreCase(o2));
        // The note row is written first, then selected tags gain the note and unselected tags lose
        // it.
        updateNoteTable(mNoteId, selectedTags);
        updateNoteInTagTable(mNoteId, selectedTags);
        deleteNoteInTagTable(mNoteId, unselectedTags);

        syncNoteEditTag(selectedTags);

        return new Result<>(0);
    }

    /**
     * Overwrites the note's tags column with a JSON array of the given titles; an empty list
     * stores "[]".
     */
    private int updateNoteTable(String noteId, List<String> allTags) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("tags", mGson.toJson(allTags));

        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
        ContentResolver contentResolver = getContext().getContentResolver();

        return contentResolver.update(uri, contentValues, null, null);
    }

    /**
     * Looks up each selected title and uses only the first matching row.
     */
    private void updateNoteInTagTable(String noteId, List<String> selectedTags) {
        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor cursor = null;

        for (String title : selectedTags) {
            try {
                cursor = contentResolver.query(NoteProvider.CONTENT_URI_TAGS,
                        new String[]{
                                "items"
                        },
                        "title = ? ",
                        new String[]{
                                title
                        },
                        null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        boolean hasItem = false;
                        Type TYPE_STRING_ARRAY = new TypeToken<ArrayList<String>>(){}.getType();
                        String items = cursor.getString(cursor.getColumnIndex("items"));
                        List<String> objects = mGson.fromJson(items, TYPE_STRING_ARRAY);
                        for (String obj : objects) {
                            // Matching ignores case, so an id that differs only in case counts as
                            // already present and no write happens.
                            if (obj.equalsIgnoreCase(noteId)) {
                                hasItem = true;
                                break;
                            }
                        }
                        if (hasItem == false) {
                            objects.add(noteId);
                            // Items are kept sorted case-insensitively; for example, adding "b" to
                            // ["A", "c"] gives ["A", "b", "c"].
                            Collections.sort(objects, (o1, o2) -> o1.compareToIgnoreCase(o2));

                            ContentValues values = new ContentValues();
                            values.put("items", mGson.toJson(objects));
                            contentResolver.update(NoteProvider.CONTENT_URI_TAGS, values,
                                    "title = ? ", new String[]{title});
                        }
                    } else { // No such tag exists. Create a new one in the tags table
                        ContentValues values = new ContentValues();
                        // A new tag row starts with this note as its only item and the category
                        // "tag".
                        values.put("tag_id", Utils.createTagId(title, getContext()));
                        values.put("title", title);
                        List<String> items = new ArrayList<>();
                        items.add(noteId);
                        values.put("items", mGson.toJson(items));
                        values.put("category", "tag");
                        contentResolver.insert(NoteProvider.CONTENT_URI_TAGS, values);
                    }
                }
            } finally {
                // The cursor is closed after every title, so each query's cursor is released
                // before the next one is opened.
                IOUtils.closeSilently(cursor);
            }
        }
    }

    /**
     * For each unselected title that has a tag row, removes this note from its items. If that
     * empties the list, the tag and the shortcut keyed by its tag id are deleted.
     */
    private void deleteNoteInTagTable(String noteId, List<String> unSelectedTags) {
        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor cursor = null;

        for (String title : unSelectedTags) {
            try {
                cursor = contentResolver.query(NoteProvider.CONTENT_URI_TAGS,
                        new String[] { "tag_id", "items" } ,
                        "title = ? ",
                        new String[]{
                                title
                        },
                        null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        // The tag id is read before any deletion, because the shortcut entry is
                        // addressed by it.
                        String tagId = cursor.getString(cursor.getColumnIndex("tag_id"));

                        Type TYPE_STRING_ARRAY = new TypeToken<ArrayList<String>>(){}.getType();
                        String items = cursor.getString(cursor.getColumnIndex("items"));
                        List<String> objects = mGson.fromJson(items, TYPE_STRING_ARRAY);
                        for (Iterator<String> it = objects.iterator(); it.hasNext(); ) {
                            String obj = it.next();

                            if (obj.equalsIgnoreCase(noteId)) {
                                // Only the first case-insensitive match is removed.
                                it.remove();
                                break;
                            }
                        }

                        int size = objects.size();
                        // For example, items ["n1"] minus "n1" leaves 0 entries, so the tag row
                        // and its shortcut are deleted. If the note was never in the list, the
                        // unchanged items are written back.
                        if (size == 0) {
                            contentResolver.delete(NoteProvider.CONTENT_URI_TAGS,
                                    "title = ? ", new String[]{title});
                            contentResolver.delete(Uri.parse(NoteProvider.CONTENT_URI_SHORTCUTS + "/" + tagId), null, null);
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("items", mGson.toJson(objects));
                            contentResolver.update(NoteProvider.CONTENT_URI_TAGS, values,
                                    "title = ? ", new String[]{title});
                        }
                    }
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }
    }

    private void syncNoteEditTag(List<String> tags) {
        Context context = getContext();
        Intent intent = new Intent(context, SyncService.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTE_EDIT_TAG);
        bundle.putSerializable("source", mNoteId);

        SetNoteOperation.Data.Builder builder = new SetNoteOperation.Data.Builder();

        // The password is read from the note's stored settings; when present, the tag push is
        // flagged encrypted.
        String password = NetUtils.getNotePassword(getContext(), mNoteId);
        if (!TextUtils.isEmpty(password)) {
            builder.setEncrypt(true);
            builder.setPassword(password);
        }

        // Only the selected titles are sent, so the push carries the note's full tag list rather
        // than the changes.
        builder.setTags(tags);

        SetNoteOperation.Data data = builder.create();

        bundle.putString("data", mGson.toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(context, intent);
    }
}
