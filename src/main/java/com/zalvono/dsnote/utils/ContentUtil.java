/*
 * Stores serialisable objects as files in an app_temp folder under the app's data directory. The
 * file name serves as a handle for reading the object back later. init must run first; it creates
 * the folder and deletes everything already in it, so handles never outlive an init. load reads
 * the file and then deletes it, while loadWithoutDelete keeps it for repeated reads. Errors are
 * logged and reported as null.
 */
package com.zalvono.dsnote.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ContentUtil {
    private static final String TAG = ContentUtil.class.getSimpleName();
    private static final String WORK_PATH = "app_temp";

    /**
     * Set by init; a null value means init has not run, and every save or load checks for it.
     */
    private static File rootPath;

    public static void init(@NonNull Context context) {
        rootPath = new File(context.getApplicationInfo().dataDir, WORK_PATH);
        if(!rootPath.exists()) {
            rootPath.mkdir();
        }

        // Removes the folder's contents but keeps the folder itself.
        clear(rootPath);
    }

    public static
    @Nullable
    String save(@NonNull String tag, @NonNull Object obj) {
        checkInit();
        if(TextUtils.isEmpty(tag)) {
            throw new IllegalArgumentException("Tag must contains at least 1 character");
        }

        // The name is the current millis, "-", then the tag, e.g. "12345-draft". Two saves with
        // the same tag in the same millisecond share a name, so the second overwrites the first.
        String fileName = System.currentTimeMillis() + "-" + tag;
        ObjectOutputStream outs = null;
        try {
            outs = new ObjectOutputStream(new FileOutputStream(new File(rootPath, fileName)));
            outs.writeObject(obj);
            return fileName;
        } catch (Exception e) {
            Log.e(TAG, "Save error : "  + e.getMessage());
            return null;
        } finally {
            IOUtils.closeSilently(outs);
        }
    }

    public static
    @Nullable
    Object loadWithoutDelete(@NonNull String fileName) {
        return load(fileName, false);
    }

    public static
    @Nullable
    Object load(@NonNull String fileName) {
        return load(fileName, true);
    }

    private static
    @Nullable
    Object load(@NonNull String fileName, boolean willDelete) {
        checkInit();
        // An empty name returns null without touching the disk.
        if(TextUtils.isEmpty(fileName)) {
            return null;
        }

        ObjectInputStream ins = null;
        Object obj = null;
        try {
            File targetFile = new File(rootPath, fileName);
            ins = new ObjectInputStream(new FileInputStream(targetFile));
            obj = ins.readObject();

            // The file is deleted only after a successful read, so a failed read leaves it in
            // place.
            if(willDelete) {
                targetFile.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "load error : "  + e.getMessage());
        } finally {
            IOUtils.closeSilently(ins);
        }

        return obj;
    }

    private static void clear(@NonNull File rootPath) {
        for(File file : rootPath.listFiles()) {
            if(file.isDirectory()) {
                // Subdirectories are emptied first, because a non-empty directory cannot be
                // deleted.
                clear(file);
            }
            file.delete();
        }
    }

    private static void checkInit() {
        if(rootPath == null) {
            throw new RuntimeException("Please call ContentUtil.init() in App onCreate");
        }
    }

}
