/*
 * Plain public-field holder for one notebook's title, stack, flags, timestamps, remote id, version
 * and access list.
 */
package com.zalvono.dsnote.utils;

import com.zalvono.dsnote.vos.api.AclVo;

public class NotebookInfo {
	public String title;
	public String stack;
	public boolean archive;
	public long mtime;
	public long ctime;
	public boolean preset;
	public String remoteNotebookId;
	public String version;
	public AclVo acl;
}
