/*
 * Builds a notebook object from the current row of a cursor. It reads each column by name and
 * parses the acl JSON text into AclVo through the passed Gson. The cursor must already sit on a
 * row; this method neither moves nor closes it.
 */
package com.zalvono.dsnote.models;

import android.database.Cursor;

import com.google.gson.Gson;
import com.zalvono.dsnote.vos.api.AclVo;

public class NotebookCursorModel {

    public String remoteNotebookId;
    public String title;
    public long uid;
    public AclVo acl;
    public String version;
    public long mtime;
    public long ctime;
    public boolean preset;
    public String stack;
    public boolean archive;

    /**
     * convert the current Cursor row to domain
     * Cursor DataType
     * String:     TEXT, NULL
     * int:        INTEGER
     * long:       BIGINT, INT
     * double:     REAL
     * byte[]      BLOB
     */
    public static NotebookCursorModel fromCursor(Cursor cursor, Gson gson) {
        NotebookCursorModel notebook = new NotebookCursorModel();
        // Only the remote id is read, because this model has no field for a local id.
        notebook.remoteNotebookId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
        notebook.title = cursor.getString(cursor.getColumnIndex("title"));
        // uid is filled from the owner column.
        notebook.uid = cursor.getLong(cursor.getColumnIndex("owner"));
        // A null acl column gives a null acl. Malformed JSON throws JsonSyntaxException to the
        // caller.
        notebook.acl = gson.fromJson(cursor.getString(cursor.getColumnIndex("acl")), AclVo.class);
        notebook.version = cursor.getString(cursor.getColumnIndex("version"));
        notebook.mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
        notebook.ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
        // Only an integer value of exactly 1 counts as true for preset and archive; 0, 2 or any
        // other value gives false.
        notebook.preset = (cursor.getInt(cursor.getColumnIndex("preset")) == 1);
        notebook.stack = cursor.getString(cursor.getColumnIndex("stack"));
        notebook.archive = (cursor.getInt(cursor.getColumnIndex("archive")) == 1);
        return notebook;
    }
}
