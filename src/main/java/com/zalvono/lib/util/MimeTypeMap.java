/*
 * Looks up MIME types through a shared FileInfoHelper, which is created on the first getSingleton
 * call and reused after that.
 */
package com.zalvono.lib.util;

import android.content.Context;

import com.zalvono.sylib.ui3.util.FileInfoHelper;

/**
 * MIME types by file name. The table itself is FileInfoHelper's (res/xml/fileinfoset.xml).
 */
public class MimeTypeMap {

    private static MimeTypeMap sInstance;

    private final FileInfoHelper mHelper;

    private MimeTypeMap(FileInfoHelper helper) {
        mHelper = helper;
    }

    /**
     * The method is synchronized so that concurrent first calls build only one instance; the
     * context matters only on the first call, and later calls ignore it.
     */
    public static synchronized MimeTypeMap getSingleton(Context context) {
        if (sInstance == null) {
            FileInfoHelper.initInstance(context);
            sInstance = new MimeTypeMap(FileInfoHelper.getInstance());
        }
        return sInstance;
    }

    /**
     * The MIME type for the file name's extension, or null when it is not known.
     */
    public String getMIMETypeByFileName(String fileName) {
        return mHelper.getMimeTypeByFileName(fileName);
    }
}
