/*
 * Describes a file row by its ids and name, and locates the file's temporary copy under
 * NoteUtils.TEMP_PATH; the path and existence helpers both build that File through getTempFile.
 */
package com.zalvono.dsnote.models;

import android.text.TextUtils;

import com.zalvono.dsnote.utils.NoteUtils;

import java.io.File;

public class FileRowInfo {

    public String file_id;
    public String filename;
    public String remote_id;
    public String parent_id;

    public boolean hasRemoteId(){
        return !TextUtils.isEmpty(remote_id);
    }

    public String getTempFilePath() {
        File tmpFile = getTempFile();
        return tmpFile.getAbsolutePath();
    }

    public boolean hasTempFile() {
        File tmpFile = getTempFile();
        return tmpFile.exists();
    }

    public File getTempFile() {
        // ext starts as the whole filename and is cut to the text from the last dot onward, so
        // a.b.png gives .png. A name with no dot keeps the full name as the suffix.
        String ext = filename;
        if (ext != null) {
            int index = ext.lastIndexOf(".");
            if (index >= 0 && index < ext.length()) {
                ext = ext.substring(ext.lastIndexOf("."));
            }
        }
        // Names follow the pattern parentId_fileId plus the suffix. Example: parent 7, file 12 and
        // photo.jpg give 7_12.jpg.
        return new File(NoteUtils.TEMP_PATH, parent_id + "_" + file_id + ext);
    }
}
