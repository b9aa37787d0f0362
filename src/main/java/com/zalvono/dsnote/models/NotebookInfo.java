/*
 * Holds one notebook's fields in public mutable members, with no behaviour.
 */
package com.zalvono.dsnote.models;

import com.zalvono.dsnote.vos.api.AclVo;

public class NotebookInfo {
    public String remoteNotebookId;
    public String title;
    public String stack;
    public boolean archive;
    public String version;
    public AclVo acl;
    public long ctime;
    public long mtime;
    public boolean preset;
}
