/*
 * Turns the current cursor row of a smart notebook into a model. It reads columns by name and
 * decodes two JSON text columns with the given Gson: query into SmartVo.QueryVo and acl into
 * AclVo. The caller keeps control of the cursor's position and its closing.
 */
package com.zalvono.dsnote.models;

import android.database.Cursor;

import com.google.gson.Gson;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.SmartVo;

public class SmartCursorModel {

    public String remoteSmartNotebookId;
    public String linkId;
    public SmartVo.QueryVo queryVo;
    public long uid;
    public String title;
    public String category;
    public long ctime;
    public long mtime;
    public String perm;
    public AclVo aclVo;

    /**
     * convert the current Cursor row to domain
     * Cursor DataType
     * String:     TEXT, NULL
     * int:        INTEGER
     * long:       BIGINT, INT
     * double:     REAL
     * byte[]      BLOB
     */
    public static SmartCursorModel fromCursor(Cursor cursor, Gson gson) {
        SmartCursorModel smartnotebook = new SmartCursorModel();
        smartnotebook.remoteSmartNotebookId = cursor.getString(cursor.getColumnIndex("remote_object_id"));
        smartnotebook.linkId = cursor.getString(cursor.getColumnIndex("link_id"));
        smartnotebook.title = cursor.getString(cursor.getColumnIndex("title"));
        // Gson returns null for a null query column, so queryVo can be null. Malformed JSON throws
        // JsonSyntaxException out of this method.
        smartnotebook.queryVo = gson.fromJson(cursor.getString(cursor.getColumnIndex("query")), SmartVo.QueryVo.class);
        // uid holds the owner column read as a long.
        smartnotebook.uid = cursor.getLong(cursor.getColumnIndex("owner"));
        smartnotebook.category = cursor.getString(cursor.getColumnIndex("category"));
        smartnotebook.ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
        smartnotebook.mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
        smartnotebook.perm = cursor.getString(cursor.getColumnIndex("perm"));
        // aclVo follows the same null and error rules as queryVo.
        smartnotebook.aclVo = gson.fromJson(cursor.getString(cursor.getColumnIndex("acl")), AclVo.class);
        return smartnotebook;
    }
}
