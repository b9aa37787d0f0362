/*
 * Lists the device's storage volumes, each reduced to its root path and given a display name, with
 * primary storage first. getExternalStorageInfoList finds each root by taking the app's external
 * cache directory on that volume and cutting off the app-specific suffix. It labels each root from
 * string resources and sorts the list with ExternalStorageInfo.compareTo. A private helper lists
 * the writable, non-hidden subfolders of a path.
 */
package com.zalvono.sylib.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.zalvono.sylib.core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ExternalStorageUtilsV2
{
    public static final File ROOT_DIR = new File("/");

    /**
     * Holds one volume root path and the name shown for it; ordering puts the path equal to
     * Environment.getExternalStorageDirectory ahead of others, then orders the rest by path
     * string.
     */
    public static class ExternalStorageInfo implements Comparable<ExternalStorageInfo>
    {
        private final String mStoragePath;
        private String mDisplayName;

        public ExternalStorageInfo(String storagePath)
        {
            mStoragePath = storagePath;
            mDisplayName = mStoragePath;
        }

        @Override
        public int compareTo(ExternalStorageInfo another) {
            if (another == null)
                return 0;

            // internal storage has higher priority than other external storage.
            if (isInternalStorage())
                return -1;
            if (another.isInternalStorage())
                return 1;

            return mStoragePath.compareTo(another.mStoragePath);
        }

        public String getStoragePath() {
            return mStoragePath;
        }

        /**
         * Compares exact path strings, so another spelling of the same path, such as one with a
         * trailing slash, does not match.
         */
        public boolean isInternalStorage() {
            return Environment.getExternalStorageDirectory().getPath().equals(mStoragePath);
        }

        public boolean isSDcardStorage() {
            return !isInternalStorage();
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public void setDisplayName(String displayName) {
            mDisplayName = displayName;
        }
    }

    public static List<ExternalStorageInfo> getExternalStorageInfoList(Context context)
    {
        List<ExternalStorageInfo> result = new ArrayList<>();
        File[] fileList = ContextCompat.getExternalCacheDirs(context);
        Resources resources = context.getResources();

        for (int index = 0 ; index < fileList.length ; ++index)
        {
            File file = fileList[index];
            // Entries for storage that is currently unavailable come back as null and are skipped.
            if (file == null)
                continue;

            String path = file.getAbsolutePath();
            // Example: /storage/1234-ABCD/Android/data/pkg.name/cache becomes /storage/1234-ABCD;
            // when the suffix is absent the whole path is kept.
            int postfixPosition = path.indexOf(String.format(Locale.ENGLISH, "/Android/data/%s", context.getPackageName()));
            if (postfixPosition >= 0)
                path = path.substring(0, postfixPosition);

            File directory = new File(path);
            ExternalStorageInfo external = new ExternalStorageInfo(path);
            if (external.isInternalStorage())
                external.setDisplayName(resources.getString(R.string.internal_storage));
            else
                external.setDisplayName(resources.getString(R.string.sdcard) + "("
                        + directory.getName() + ")");

            result.add(external);
        }

        Collections.sort(result);
        return result;
    }

    private static ArrayList<String> getWritableFolder(String path)
    {
        // Returns an empty list when the path does not exist, is not a directory, cannot be listed
        // or has no entries; otherwise it holds full paths of direct subdirectories that are
        // writable and not hidden.
        ArrayList<String> list = new ArrayList<>();
        File fd = new File(path);
        if (!fd.exists())
        {
            return list;
        }

        String[] files = fd.list();
        if (files == null || files.length == 0)
            return list;
        for (String file : files)
        {
            String fullPathName = fd.getAbsolutePath() + "/" + file;
            File subFile = new File(fullPathName);
            if (subFile.isDirectory() && subFile.canWrite() && !subFile.isHidden())
            {
                list.add(fullPathName);
            }
        }

        return list;
    }
}
