package com.zalvono.dsnote.utils;

import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    /**
     * Free bytes available to the app on the volume holding path. A path that does not exist yet
     * is measured at its nearest existing parent; 0 when none is found.
     */
    public static long getAvailableStorage(String path) {
        File file = path != null ? new File(path) : null;
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        try {
            return new StatFs(file.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
