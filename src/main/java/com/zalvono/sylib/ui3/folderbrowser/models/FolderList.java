/*
 * Holds the child entries produced by a directory lookup, storing the given list itself rather
 * than a copy.
 */
package com.zalvono.sylib.ui3.folderbrowser.models;

import java.util.List;

public class FolderList {
    private List<FolderEntry> mChildren;

    public List<FolderEntry> getChildren() {
        return mChildren;
    }

    public void setChildren(List<FolderEntry> entries) {
        this.mChildren = entries;
    }

    public FolderList(List<FolderEntry> entries) {
        setChildren(entries);
    }

}
