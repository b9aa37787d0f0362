/*
 * Adds a shortcut for one object unless one already exists, then pushes SHORTCUT_CREATE to
 * SyncService. A count query on the shortcut path for the object decides between two outcomes:
 * return AlreadyInShortcutException, or insert a row. The insert and the push happen only when no
 * shortcut exists yet.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetShortcutOperation;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.AlreadyInShortcutException;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.sylib.util.IOUtils;

public class CreateShortcutLoader extends AsyncTaskLoader<Result<Uri>> {

    private final String mRefObjId;
    private final ShortcutDao.Category mCategory;

    public CreateShortcutLoader(@NonNull Context context,
                                @NonNull String refObjId,
                                @NonNull ShortcutDao.Category category) {
        super(context);
        mRefObjId = refObjId;
        mCategory = category;
    }

    @Override
    public Result<Uri> loadInBackground() {
        Cursor cursor = null;
        try {
            // Uri.encode keeps an id that contains '/' or other reserved characters as a single
            // path segment.
            Uri myUri = Uri.parse(NoteProvider.CONTENT_URI_SHORTCUTS + "/" + Uri.encode(mRefObjId));
            cursor = getContext().getContentResolver().query(
                    myUri,
                    new String[]{"count(*) as count"},
                    null,
                    null,
                    null);
            // A null cursor or an empty result counts as no existing shortcut, so the insert goes
            // ahead.
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    return new Result<>(new AlreadyInShortcutException());
                }
            }
        } finally {
            // The finally block also closes the cursor on the early duplicate return.
            IOUtils.closeSilently(cursor);
        }

        ContentValues cv = new ContentValues();
        cv.put("ref_object_id", mRefObjId);
        // The category is stored in its toString() form, while the sync payload receives the enum
        // itself through setType.
        cv.put("category", mCategory.toString());

        Uri uri = getContext().getContentResolver().insert(NoteProvider.CONTENT_URI_SHORTCUTS, cv);

        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.SHORTCUT_CREATE);
        bundle.putSerializable("source", mRefObjId);
        SetShortcutOperation.Data data = new SetShortcutOperation.Data.Builder()
                .setType(mCategory)
                .create();
        bundle.putString("data", new Gson().toJson(data));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);

        return new Result<>(uri);
    }
}
