/*
 * Maps the current row of a note cursor into a plain object. fromCursor reads each column by name
 * from the cursor's current position and parses the acl column's JSON into AclVo with the supplied
 * Gson. The caller must place the cursor on a row first and keeps ownership of it.
 */
package com.zalvono.dsnote.models;

import android.database.Cursor;

import com.google.gson.Gson;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;

public class NoteCursorModel {

    public String noteId;
    public String remoteNoteId;
    public AclVo acl;
    public String perm;
    public long  mtime;
    public long  ctime;
    public String version;
    /**
     * fromCursor never sets title, content, password, encrypt, refs, latitude or longitude, so a
     * model built there leaves them null or false.
     */
    public String title;
    public String content;
    public String parentId;
    public boolean individual_joined;
    public boolean individual_shared;
    public String password;
    public boolean encrypt;
    public ArrayList<String> refs;
    public Double latitude;
    public Double longitude;

    /**
     * convert the current Cursor row to domain
     * Cursor DataType
     * String:     TEXT, NULL
     * int:        INTEGER
     * long:       BIGINT, INT
     * double:     REAL
     * byte[]      BLOB
     */
    public static NoteCursorModel fromCursor(Cursor cursor, Gson gson) {
        NoteCursorModel note = new NoteCursorModel();
        // getColumnIndex returns -1 for a column the query did not select, so the cursor must
        // include every column name read here.
        note.noteId = cursor.getString(cursor.getColumnIndex("object_id"));
        note.remoteNoteId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
        // Gson returns null for a null acl column, so acl can be null. Malformed JSON throws
        // JsonSyntaxException out of this method.
        note.acl = gson.fromJson(cursor.getString(cursor.getColumnIndex("acl")), AclVo.class);
        note.perm = cursor.getString(cursor.getColumnIndex("perm"));
        note.mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
        note.ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
        note.parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
        note.version = cursor.getString(cursor.getColumnIndex("version"));
        // These flags are stored as text. Only "true", in any letter case, gives true; null, "1"
        // or any other text gives false.
        note.individual_joined = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("individual_joined")));
        note.individual_shared = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("individual_shared")));
        return note;
    }
}
