/*
 * Moves a list of notes to the trash in three local steps, then queues a sync push for each note.
 * updateTagDb must run before updateNoteDb: it reads each note's tags column to learn which tag
 * rows mention the notes, and updateNoteDb then blanks that column while setting recycle.
 * updateShortcutDb deletes shortcut rows that point at the notes. Each step passes its ids through
 * CollectionUtils.partition with size 999 and builds one OR selection per sublist. The result
 * carries only the note-row count, or an exception when no ids were given.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.callables.operations.DeleteNoteOperation;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MoveNoteToTrashLoader extends AsyncTaskLoader<Result<Integer>> {
    /**
     * Value written to the recycle column to mark a note as trashed.
     */
    private static final int TRUE = 1;
    /**
     * Ids to trash; setNoteIds replaces this with the caller's own list object, so a later
     * setNoteId appends to that list.
     */
    private List<String> mNoteIdList = new ArrayList<>();
    private final Gson mGson;

    public MoveNoteToTrashLoader(Context context) {
        super(context);
        mGson = new Gson();
    }

    public MoveNoteToTrashLoader setNoteId(final String noteId) {
        mNoteIdList.add(noteId);
        return this;
    }

    public MoveNoteToTrashLoader setNoteIds(final List<String> noteIds) {
        mNoteIdList = noteIds;
        return this;
    }

    @Override
    public Result<Integer> loadInBackground() {
        // An empty or null list yields a failed Result, and no provider call or sync is made.
        if (mNoteIdList == null || mNoteIdList.isEmpty()) {
            return new Result<>(new Exception("empty noteIds"));
        }

        updateTagDb();
        // Only this count reaches the Result; tag and shortcut changes are not counted.
        int count = updateNoteDb();
        updateShortcutDb();

        // Sync is queued for every listed id, whether or not its row was updated.
        for (String noteId : mNoteIdList) {
            syncNoteMoveToTrash(noteId);
        }

        return new Result<>(count);
    }

    private int updateNoteDb() {
        ContentValues values = new ContentValues();
        values.put("recycle", TRUE);
        values.put("tags", "");

        ContentResolver resolver = getContext().getContentResolver();

        int count = 0;
        // For three ids the selection reads 'object_id = ?  or object_id = ?  or object_id = ? ',
        // and the ids are bound to the placeholders in list order.
        for (List<String> idsInSubList : CollectionUtils.partition(mNoteIdList, 999)) {
            StringBuilder selectionBuilder = new StringBuilder();
            for (int i = 0; i < idsInSubList.size(); i++) {
                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" or ");
                }
                selectionBuilder.append("object_id = ? ");
            }
            String selection = selectionBuilder.toString();

            String[] selectionArgs = idsInSubList.toArray(new String[idsInSubList.size()]);

            // The counts from each sublist's update are summed into the value returned.
            count += resolver.update(NoteProvider.CONTENT_URI_NOTES, values, selection, selectionArgs);
        }

        return count;
    }

    /**
     * Removes shortcut rows whose ref_object_id names a trashed note, using the same sublists as
     * the note update; the deleted count is dropped.
     */
    private void updateShortcutDb() {
        ContentResolver resolver = getContext().getContentResolver();

        for (List<String> idsInSubList : CollectionUtils.partition(mNoteIdList, 999)) {
            StringBuilder selectionBuilder = new StringBuilder();
            for (int i = 0; i < idsInSubList.size(); i++) {
                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" or ");
                }
                selectionBuilder.append("ref_object_id = ? ");
            }
            String selection = selectionBuilder.toString();

            String[] selectionArgs = idsInSubList.toArray(new String[idsInSubList.size()]);

            resolver.delete(NoteProvider.CONTENT_URI_SHORTCUTS, selection, selectionArgs);
        }
    }

    /**
     * Removes the trashed notes from each tag's items list and deletes a tag that ends up with no
     * items. The first pass collects the tag ids named in the notes' tags JSON arrays into a
     * sorted set, which drops duplicates when several notes share a tag. The second pass rewrites
     * only those tag rows.
     */
    private void updateTagDb() {
        ContentResolver resolver = getContext().getContentResolver();

        Set<String> shouldUpdateTags = new TreeSet<>();
        for (List<String> idsInSubList : CollectionUtils.partition(mNoteIdList, 999)) {
            StringBuilder selectionBuilder = new StringBuilder();
            for (int i = 0; i < idsInSubList.size(); i++) {
                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" or ");
                }
                selectionBuilder.append("object_id = ? ");
            }
            String selection = selectionBuilder.toString();

            String[] selectionArgs = idsInSubList.toArray(new String[idsInSubList.size()]);

            String[] projection = new String[]{"tags"};

            Cursor cursor = null;
            try {
                cursor = resolver.query(NoteProvider.CONTENT_URI_NOTES, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // The anonymous TypeToken subclass keeps the ArrayList<String> type at
                        // runtime, so Gson can parse the JSON array.
                        Type type = new TypeToken<ArrayList<String>>() {
                        }.getType();
                        ArrayList<String> tags = mGson.fromJson(cursor.getString(cursor.getColumnIndex("tags")), type);
                        // A tags value that parses to null adds no tag ids.
                        if (tags != null) {
                            shouldUpdateTags.addAll(tags);
                        }
                    }
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }

        // If no note carries a tag there is nothing to rewrite, so the tag table is not queried.
        if (shouldUpdateTags.isEmpty()) {
            return;
        }

        // Despite its name, this set holds the trashed note ids, which are used to filter each
        // tag's items.
        Set<String> shouldUpdateTagsSet = new TreeSet<>(mNoteIdList);
        for (List<String> shouldUpdateTagsSubList : CollectionUtils.partition(new ArrayList<String>(shouldUpdateTags), 999)) {
            StringBuilder selectionBuilder = new StringBuilder();
            for (int i = 0; i < shouldUpdateTagsSubList.size(); i++) {
                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" or ");
                }
                selectionBuilder.append("tag_id = ? ");
            }
            String selection = selectionBuilder.toString();

            String[] selectionArgs = shouldUpdateTagsSubList.toArray(new String[shouldUpdateTagsSubList.size()]);

            String[] projection = new String[]{"tag_id", "items"};

            Cursor cursor = null;
            try {
                cursor = resolver.query(NoteProvider.CONTENT_URI_TAGS, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String tagId = cursor.getString(cursor.getColumnIndex("tag_id"));
                        Type type = new TypeToken<ArrayList<String>>() {
                        }.getType();
                        ArrayList<String> ids = mGson.fromJson(cursor.getString(cursor.getColumnIndex("items")), type);
                        // A tag whose items value parses to null is left as it is.
                        if (ids == null) {
                            continue;
                        }

                        // find ids in tag.items and in mNoteIdList
                        ArrayList<String> removeList = new ArrayList<>();
                        for (String id : ids) {
                            if (shouldUpdateTagsSet.contains(id)) {
                                removeList.add(id);
                            }
                        }
                        // removeAll drops every occurrence, so items ["a","b","a"] with "a"
                        // trashed become ["b"].
                        ids.removeAll(removeList);

                        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_TAGS + "/" + tagId);
                        // For example, items ["a","b"] with both notes trashed leave an empty
                        // list, and the tag row is deleted; with only "a" trashed, ["b"] is
                        // written back as JSON.
                        if (ids.size() == 0) {
                            resolver.delete(uri, null, null);
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("items", mGson.toJson(ids));
                            resolver.update(uri, values, null, null);
                        }
                    }
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }
    }

    /**
     * Queues one NOTE_MOVE_TO_TRASH push for a note. The source extra is the value
     * Utils.getNoteIdSet returns for the id, not the raw id, and the data JSON only sets recycle
     * to true.
     */
    private void syncNoteMoveToTrash(final String noteId) {
        String sourceId = Utils.getNoteIdSet(getContext(), noteId);

        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTE_MOVE_TO_TRASH);
        bundle.putSerializable("source", sourceId);

        DeleteNoteOperation.Data data = new DeleteNoteOperation.Data.Builder().setRecycle(true).create();
        Gson gson = new Gson();
        bundle.putString("data", gson.toJson(data));
        intent.putExtras(bundle);

        ServiceHelper.startService(getContext(), intent);
    }
}
