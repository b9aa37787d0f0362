/*
 * Loads a single notebook by its object id from the notebooks provider, one load at a time. The id
 * is set with the chainable setNotebookId before loading, and a null id makes the load return
 * null. The matching row's columns, the shortcut state for the NOTEBOOK category and a separately
 * counted number of child notes are combined into one NotebookDao.
 */
package com.zalvono.dsnote.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.sylib.util.IOUtils;

public class GenerateNotebookLoader extends AsyncTaskLoader<NotebookDao> {

    public static final String TAG = "GenerateNotebookLoader";

    private final Gson mGson = new Gson();

    private String mNotebookId;

    /**
     * Kept across loads, so a lookup that matches no row returns whatever an earlier load found,
     * or null before the first match.
     */
    private NotebookDao mNotebookDao;

    public GenerateNotebookLoader(Context context) {
        super(context);
    }

    /**
     * Returns the loader itself, so the id can be set in the same expression that creates it.
     */
    public GenerateNotebookLoader setNotebookId(String notebookId) {
        mNotebookId = notebookId;
        return this;
    }

    @Override
    public NotebookDao loadInBackground() {

        if (mNotebookId == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                    null,
                    "object_id = ?",
                    new String[]{mNotebookId},
                    null);

            if (cursor != null) {

                // If several rows share the id, each overwrites the previous one and the last row
                // wins.
                while (cursor.moveToNext()) {
                    String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    int preset = cursor.getInt(cursor.getColumnIndex("preset"));
                    long owner = cursor.getLong(cursor.getColumnIndex("owner"));
                    String aclJson = cursor.getString(cursor.getColumnIndex("acl"));

                    AclVo aclVo = mGson.fromJson(aclJson, AclVo.class);
                    String stack = cursor.getString(cursor.getColumnIndex("stack"));
                    boolean isShortcut = NoteUtils.isShortcut(getContext(), ShortcutDao.Category.NOTEBOOK, objectId);

                    // The preset column becomes a boolean, true only when it equals 1. The stack
                    // string and the shortcut flag are passed through unchanged.
                    mNotebookDao = NotebookDao.createNotebook(objectId, title, preset == 1,
                            owner, aclVo, stack,
                            NoteUtils.getChildNoteCount(getContext(), objectId, owner), isShortcut);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
        return mNotebookDao;
    }
}
