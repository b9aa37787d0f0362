/*
 * Finds the app's files folder on every secondary storage volume and cuts each path back to the
 * volume root and the app's package folder. getSDCardInfoList builds the ExternalStorageInfo
 * values from these. A volume is marked restricted when VersionUtil.isKitkat() is true and its
 * root cannot be written.
 */
package com.zalvono.sylib.util;

import android.content.Context;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Removable storage volumes (SD cards), for the folder browser. ExternalStorageUtilsV2 lists all
 * volumes with display names; this class describes the removable ones with their app package
 * folder, which is the only writable place on them on KitKat.
 */
public class ExternalStorageUtils {

    public static class ExternalStorageInfo {
        private final String mPath;
        private final String mPackagePath;
        private final boolean mRestricted;

        public ExternalStorageInfo(String path, String packagePath, boolean restricted) {
            mPath = path;
            mPackagePath = packagePath;
            mRestricted = restricted;
        }

        /**
         * The volume root, for example "/storage/1A2B-3C4D".
         */
        public String getPath() {
            return mPath;
        }

        /**
         * The app's own folder on the volume, for example
         * "/storage/1A2B-3C4D/Android/data/com.example".
         */
        public String getPackagePath() {
            return mPackagePath;
        }

        /**
         * True when the volume root cannot be written and only the package folder can.
         */
        public boolean isRestricted() {
            return mRestricted;
        }
    }

    /**
     * The mounted removable volumes; the primary external storage is not included.
     */
    public static List<ExternalStorageInfo> getSDCardInfoList(Context context) {
        List<ExternalStorageInfo> result = new ArrayList<>();
        // Asking for the files folders also creates them, so the package folders exist.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        String suffix = "/Android/data/" + context.getPackageName();
        // Index 0 is the primary external storage, so the loop starts at 1; an entry is null while
        // its volume is not available.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String dir = dirs[i].getAbsolutePath();
            // Example: "/storage/1A2B-3C4D/Android/data/com.example/files" gives root
            // "/storage/1A2B-3C4D" and package path "/storage/1A2B-3C4D/Android/data/com.example".
            // A path without the suffix is skipped.
            int index = dir.indexOf(suffix);
            if (index < 0) {
                continue;
            }
            String root = dir.substring(0, index);
            String packagePath = dir.substring(0, index + suffix.length());
            // Only the root is tested, and when VersionUtil.isKitkat() is false, restricted is
            // always false.
            boolean restricted = VersionUtil.isKitkat() && !new File(root).canWrite();
            result.add(new ExternalStorageInfo(root, packagePath, restricted));
        }
        return result;
    }

    /**
     * Tells the user which folder is really being browsed.
     */
    public static void showCurrentPathToUser(Context context, String path) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, path, Toast.LENGTH_LONG).show();
    }
}
