/*
 * Holds one note's fields in public mutable members, with no behaviour. Callers read and write
 * them directly.
 */
package com.zalvono.dsnote.models;

import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;

public class NoteInfo {
    public String noteId;
    public String title;
    public String version;
    public String content;
    public String perm;
    public AclVo acl;
    public String remoteNoteId;
    public String parentId;
    public long ctime;
    public long mtime;
    public boolean encrypt;
    public String password;
    /**
     * Boxed Double, so a note can carry no location at all as null.
     */
    public Double latitude;
    public Double longitude;
    public ArrayList<String> refs;
    public int attachmentCount = 0;
}
