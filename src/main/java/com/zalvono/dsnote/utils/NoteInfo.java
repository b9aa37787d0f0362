/*
 * Plain public-field holder for one note: title, content, timestamps, location, encryption
 * settings, local and remote ids, permissions, access list and references.
 */
package com.zalvono.dsnote.utils;

import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;

public class NoteInfo {
	public int attachmentCount = 0;
	public String title;
	public long mtime;
	public long ctime;
	public Double longitude;
	public Double latitude;
	public boolean encrypt;
	public String password;
	public String version;
	public String noteId;
	public String remoteNoteId;
	public String perm;
	public String parentId;
	public String content;
	public AclVo acl;
	public ArrayList<String> refs;
}
