/*
 * Lists the subdirectories of one directory on a background thread and hands the result to a
 * listener on the UI thread. doInBackground stores its first argument in mCurrentDir and builds a
 * FolderList. At the storage root it lists one entry per external storage volume. Elsewhere it
 * keeps visible subdirectories, drops non-writable ones unless they are on the external SD card or
 * are readable special folders, sorts them by name ignoring case and puts a parent entry first.
 * onPostExecute then passes mCurrentDir and that list to the CallbackListener.
 */
package com.zalvono.sylib.ui3.folderbrowser.workers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zalvono.sylib.ui3.folderbrowser.models.FolderEntry;
import com.zalvono.sylib.ui3.folderbrowser.models.FolderList;
import com.zalvono.sylib.util.ExternalStorageUtilsV2;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylib.util.StorageUtils;
import com.zalvono.sylib.util.VersionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Finder extends AsyncTask<File, Integer, FolderList> {
    private static final String TAG = "Finder";
    /**
     * Absolute paths matched case-insensitively in isSpecialLockedDir; a match is listed even when
     * not writable, as long as it can be read.
     */
    public static final String[] SPECIAL_FOLDER = new String[] { "/mnt", "/storage", "/Removable" };
    private Context mContext;
    private File mCurrentDir;
    private CallbackListener mListener;

    public Finder(Context context, CallbackListener listener) {
        super();
        mContext = context;
        mListener = listener;
    }

    @Override
    protected FolderList doInBackground(File... params) {
        // Only the first argument is used, so execute must be given at least one File or this
        // throws.
        mCurrentDir = params[0];
        // list() gives null when the directory can't be listed; the loop below is then skipped,
        // and a non-root directory shows only its parent entry.
        String[] childrenFullPath = mCurrentDir.list();

        // Init file list
        FolderList childFilesList = new FolderList(new ArrayList<FolderEntry>());
        List<FolderEntry> children = childFilesList.getChildren();

        // The root's own filesystem children are ignored here, and the early return skips both the
        // sort and the parent entry, since nothing sits above the root.
        if (StorageUtils.isRoot(mCurrentDir)) {
            List<ExternalStorageUtilsV2.ExternalStorageInfo> infos = ExternalStorageUtilsV2.getExternalStorageInfoList(mContext);
            for (int i = 0; i < infos.size(); i++) {
                ExternalStorageUtilsV2.ExternalStorageInfo info = infos.get(i);
                FolderEntry fl = new FolderEntry(info);
                childFilesList.getChildren().add(fl);
            }
            return childFilesList;
        }

        // Add else files in current dir
        if (childrenFullPath != null) {
            for (String full_path : childrenFullPath) {
                // list() yields names relative to the directory, so each one is joined to the
                // absolute path before testing it.
                File file = new File(mCurrentDir.getAbsolutePath(), full_path);
                if (file.exists() && file.isDirectory()) {
                    boolean isOnSdCard = false;
                    // Before Lollipop isOnSdCard stays false, so a non-writable directory there is
                    // kept only through isSpecialLockedDir.
                    if(VersionUtil.isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP)) {
                        isOnSdCard = FileUtils.isOnExtSdCard(mContext, file);
                    }

                    // Example: an unwritable but readable /storage makes isSpecialLockedDir false
                    // and is kept; any other unwritable directory off the SD card returns true and
                    // is skipped.
                    if(!file.canWrite() && !isOnSdCard && isSpecialLockedDir(file)) {
                        continue;
                    }

                    if (!file.isHidden()) {
                        FolderEntry fl = new FolderEntry(file);
                        children.add(fl);
                    }
                }
            }
        }

        // Sorting happens before the parent entry is inserted, so the parent stays at index 0
        // whatever its name.
        Collections.sort(children, new Comparator<FolderEntry>(){
            public int compare(FolderEntry f1, FolderEntry f2) {
                    return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });

        if (!StorageUtils.isRoot(mCurrentDir)) {
            File parentDir = mCurrentDir.getParentFile();
            FolderEntry parentFilesList = new FolderEntry(parentDir, true);
            childFilesList.getChildren().add(0, parentFilesList);
        }

        return childFilesList;
    }

    @Override
    protected void onPostExecute(FolderList childFilesList) {
        // With no listener the finished list is simply dropped.
        if(mListener != null) {
            mListener.setCurrentDirAndChildren(mCurrentDir, childFilesList);
        }
    }

    public interface CallbackListener {
        void setCurrentDirAndChildren(File file, FolderList currentFilesList);
    }

    // A non-writable dir is hidden unless it is a readable special folder
    private boolean isSpecialLockedDir(File file) {
        // Every path not in SPECIAL_FOLDER returns true, whether or not it can be read.
        for(String specialDir : SPECIAL_FOLDER) {
            if(file.getAbsolutePath().equalsIgnoreCase(specialDir)) {
                return !file.canRead();
            }
        }
        return true;
    }
}
