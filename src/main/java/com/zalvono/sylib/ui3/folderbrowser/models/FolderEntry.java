/*
 * Holds one row of a folder listing: a directory path, a display name, a last-modified date, a
 * parent flag and a restricted-storage flag. The constructors fill these from a File or from an
 * external storage record, and setters let callers rewrite the path and name later. Equality and
 * hash code depend only on the path, so two entries for the same File are equal whatever their
 * names, and calling setPath on an entry held in a hash-based collection changes its hash.
 */
package com.zalvono.sylib.ui3.folderbrowser.models;

import com.zalvono.sylib.util.ExternalStorageUtilsV2;

import java.io.File;
import java.util.Date;

public class FolderEntry {
    private File mPath;
    private String mName;
    private Date mLastModified;
    private boolean mIsParent;
    private boolean mIsRestriectedStorage;

    /**
     * The name comes from File.getName(), which is empty for "/". The date comes from
     * File.lastModified(), which is 0 (the epoch) for a path that does not exist.
     */
    public FolderEntry(File path) {
        setName(path.getName());
        setPath(path);
        setLastModified(new Date(path.lastModified()));
    }

    /**
     * The parent flag can only be set here, because the class has no setter for it.
     */
    public FolderEntry(File path, boolean isParent) {
        this(path);
        mIsParent = isParent;
    }

    /**
     * Uses the storage path as the entry path and replaces the name taken from that path with the
     * storage's display name. The entry is never marked as a parent.
     */
    public FolderEntry(ExternalStorageUtilsV2.ExternalStorageInfo storageInfo) {
        this(new File(storageInfo.getStoragePath()), false);
        setName(storageInfo.getDisplayName());
    }

    public File getPath() {
        return mPath;
    }

    public void setPath(File path) {
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Date getLastModified() {
        return mLastModified;
    }

    public void setLastModified(Date lastModified) {
        mLastModified = lastModified;
    }

    public boolean isParent() {
        return mIsParent;
    }

    public boolean isRestrictedStorage() {
        return mIsRestriectedStorage;
    }

    public void setRestrictedStorage() {
        mIsRestriectedStorage = true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the path is hashed, which keeps hashCode consistent with equals. A null path gives
        // 31, and any other path gives 31 plus the File's hash.
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FolderEntry other = (FolderEntry) obj;
        // Two entries whose paths are both null count as equal.
        if (mPath == null) {
            if (other.mPath != null)
                return false;
        } else if (!mPath.equals(other.mPath))
            return false;
        return true;
    }
}
