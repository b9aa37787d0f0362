/*
 * Holds attachment file metadata and rewrites its stored paths when they are read. Each path
 * getter replaces the migration source root text with the migration destination root and saves the
 * result back into its field, so later reads return the rewritten path. The setters store values
 * exactly as given.
 */
package com.zalvono.dsnote.models;

import com.zalvono.dsnote.loaders.CreateAttachmentLoader;
import com.zalvono.dsnote.migration.util.DataMigrateHelper;

public class FileInfo {

    public String fileId;
    public String remoteFileId;
    public String filePath;
    public String origFilePath;
    public String filename;
    public String format;
    public CreateAttachmentLoader.AttachType attachType;
    public String action;
    public String ref;
    public boolean needThumb;

    public String getFilePath() {
        // The converted path is written back into the field, so calling this getter changes the
        // object.
        filePath = convertPathFromExternalToInternal(filePath);
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getOrigFilePath() {
        origFilePath = convertPathFromExternalToInternal(origFilePath);
        return origFilePath;
    }

    public void setOrigFilePath(String origFilePath) {
        this.origFilePath = origFilePath;
    }

    /**
     * Converts a path under the migration source root into the matching path
     * under the migration destination root. Other paths are returned unchanged.
     * @return internal path
     */
    private String convertPathFromExternalToInternal(String externalPath) {
        // Both roots are looked up again on every call, so the mapping follows whatever
        // DataMigrateHelper.InfoV1 reports at that moment.
        String sourceRoot = DataMigrateHelper.InfoV1.getSourceRoot().getPath();
        String destRoot = DataMigrateHelper.InfoV1.getDestRoot().getPath();
        String internalPath = null;
        // A null path goes to the else branch and stays null. A path that does not start with the
        // source root is returned unchanged. Example: with source /ext/app and destination
        // /data/app, the path /ext/app/f.jpg becomes /data/app/f.jpg.
        if (externalPath != null && externalPath.startsWith(sourceRoot)) {
            internalPath = externalPath.replace(sourceRoot, destRoot);
        } else {
            internalPath = externalPath;
        }
        return internalPath;
    }
}
