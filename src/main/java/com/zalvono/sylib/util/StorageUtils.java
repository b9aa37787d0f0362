/*
 * Compares absolute paths as strings, so a null file is never root and no link or ".." is
 * resolved.
 */
package com.zalvono.sylib.util;

import java.io.File;

public class StorageUtils {

    /**
     * Whether the file is the file system root "/" that the folder browser starts from.
     */
    public static boolean isRoot(File file) {
        return file != null && ExternalStorageUtilsV2.ROOT_DIR.getAbsolutePath().equals(file.getAbsolutePath());
    }
}
