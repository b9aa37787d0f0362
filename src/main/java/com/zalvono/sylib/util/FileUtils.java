/*
 * Routes each file operation through java.io first, and turns to the Storage Access Framework only
 * when the direct call fails or the target sits on a removable volume that cannot be written
 * directly. The fallback is a chain: getExtSdCardFolder finds the volume root from the app's
 * external files folders, findTreeUri picks a persisted write grant whose document id covers the
 * path, and getDocumentFile walks or creates DocumentFiles from that tree down to the target.
 * Nothing is cached, so every call works out the volume root again and scans the granted URIs
 * again.
 */
package com.zalvono.sylib.util;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File operations that also work on a removable SD card, where the app may write only through
 * a document tree the user granted with the Storage Access Framework (ACTION_OPEN_DOCUMENT_TREE,
 * kept with takePersistableUriPermission). Paths elsewhere use plain java.io.
 */
public class FileUtils {

    /**
     * Creates the folder and its missing parents. True when the folder exists afterwards.
     */
    public static boolean mkdir(Context context, File folder) {
        // An existing entry counts only when it is a folder; a plain file with that name gives
        // false and is left alone.
        if (folder.exists()) {
            return folder.isDirectory();
        }
        // mkdirs creates the parents too; when it fails, the granted tree is walked with create
        // set, so every missing level becomes a folder.
        if (folder.mkdirs()) {
            return true;
        }
        DocumentFile document = getDocumentFile(context, folder, true, true);
        return document != null && document.isDirectory();
    }

    /**
     * Deletes one file or empty folder. True when it is gone afterwards.
     */
    public static boolean deleteFile(Context context, File file) {
        // A missing file already meets the goal, so true comes back without touching anything.
        if (!file.exists()) {
            return true;
        }
        if (file.delete()) {
            return true;
        }
        // The SAF lookup runs with create false, so a missing level along the way gives null and
        // therefore false, and no folders are made just to delete.
        DocumentFile document = getDocumentFile(context, file, file.isDirectory(), false);
        return document != null && document.delete();
    }

    /**
     * Copies the content of source into target, creating or overwriting target.
     */
    public static boolean copyFile(Context context, File source, File target) {
        // Both streams start as null so that the finally block can close whichever one was opened;
        // closeSilently skips null.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // Null means the target is on the SD card but no granted tree reaches it; the input
            // stream is still closed in finally.
            out = openOutputStream(context, target);
            if (out == null) {
                return false;
            }
            // Data is copied in 8192-byte chunks; read may return fewer bytes than the buffer
            // holds, so only len bytes are written each time, and -1 marks the end.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeSilently(in);
            IOUtils.closeSilently(out);
        }
    }

    /**
     * Whether the file lies on a removable storage volume other than the primary external
     * storage.
     */
    public static boolean isOnExtSdCard(Context context, File file) {
        return getExtSdCardFolder(context, file) != null;
    }

    /**
     * Whether writing into the folder needs the user to grant a document tree first: the folder
     * is on a removable SD card, cannot be written directly, and no granted tree covers it.
     */
    public static boolean isNeedGrantPermission(Context context, File folder) {
        // Before Lollipop there are no document trees to grant, so the answer there is always
        // false.
        if (!VersionUtil.isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP)) {
            return false;
        }
        if (!isOnExtSdCard(context, folder)) {
            return false;
        }
        if (isWritableNormal(folder)) {
            return false;
        }
        return findTreeUri(context, folder) == null;
    }

    /**
     * Whether files can be created in the folder, directly or through a granted document tree.
     */
    public static boolean isWritableNormalOrSaf(Context context, File folder) {
        if (isWritableNormal(folder)) {
            return true;
        }
        // Only a folder on a removable volume can be reached through a tree; on older releases or
        // on other volumes the direct check above is final.
        if (!VersionUtil.isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP) || !isOnExtSdCard(context, folder)) {
            return false;
        }
        // With create false, a missing folder gives null and false instead of being made.
        DocumentFile document = getDocumentFile(context, folder, true, false);
        return document != null && document.canWrite();
    }

    private static boolean isWritableNormal(File folder) {
        // A null or missing folder, or a plain file, counts as not writable, whatever canWrite
        // would say on its own.
        return folder != null && folder.isDirectory() && folder.canWrite();
    }

    private static OutputStream openOutputStream(Context context, File target) throws IOException {
        // Plain java.io is used when there is no parent, the parent is directly writable, or the
        // target is not on a removable volume; only the remaining case goes through SAF.
        File parent = target.getParentFile();
        if (parent == null || isWritableNormal(parent) || !isOnExtSdCard(context, target)) {
            return new FileOutputStream(target);
        }
        // With create true and isDirectory false, missing parent folders are made and the target
        // is created as a file, with a MIME type taken from its extension.
        DocumentFile document = getDocumentFile(context, target, false, true);
        if (document == null) {
            return null;
        }
        // Mode "wt" opens for writing and truncates, so an existing longer target keeps no old
        // bytes past the new content.
        return context.getContentResolver().openOutputStream(document.getUri(), "wt");
    }

    /**
     * The root folder of the removable volume holding the file, or null when the file is not on
     * one.
     */
    private static String getExtSdCardFolder(Context context, File file) {
        String path;
        try {
            // The canonical path resolves links and ".." so it can be compared with the volume
            // roots; when that fails, the absolute path is used as it stands.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }
        // There is one app-specific folder per volume; an entry can be null for a volume that is
        // not available, and the loop skips it.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // Index 0 is the primary external storage; the others are removable volumes.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String dir = dirs[i].getAbsolutePath();
            // The root is everything before "/Android/data": for dirs[i]
            // "/storage/1234-ABCD/Android/data/pkg/files" it is "/storage/1234-ABCD". A folder
            // without that segment is skipped.
            int index = dir.lastIndexOf("/Android/data");
            if (index < 0) {
                continue;
            }
            String root = dir.substring(0, index);
            // The added separator keeps "/storage/1234-ABCD0/x" from matching the root
            // "/storage/1234-ABCD"; the root itself matches through equals.
            if (path.equals(root) || path.startsWith(root + File.separator)) {
                return root;
            }
        }
        return null;
    }

    /**
     * A granted tree whose document id ("volume:relative/path") covers the file, or null.
     */
    private static Uri findTreeUri(Context context, File file) {
        if (!VersionUtil.isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP)) {
            return null;
        }
        String root = getExtSdCardFolder(context, file);
        if (root == null) {
            return null;
        }
        // The volume name is the root's last segment, for example "1234-ABCD". It is compared,
        // ignoring case, with the part of the tree id before ':'.
        String volume = new File(root).getName();
        String relative = getRelativePath(root, file);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // A read-only grant cannot serve writing, so it is skipped.
            if (!permission.isWritePermission()) {
                continue;
            }
            Uri uri = permission.getUri();
            String treeId;
            try {
                // getTreeDocumentId throws IllegalArgumentException for a URI that is not a tree,
                // such as a single granted document; such grants are skipped.
                treeId = DocumentsContract.getTreeDocumentId(uri);
            } catch (IllegalArgumentException e) {
                continue;
            }
            int colon = treeId.indexOf(':');
            if (colon < 0 || !treeId.substring(0, colon).equalsIgnoreCase(volume)) {
                continue;
            }
            String treePath = treeId.substring(colon + 1);
            // An empty tree path grants the whole volume. Otherwise, for "Music/a.mp3" the tree
            // "1234-ABCD:Music" matches by prefix, while "1234-ABCD:Mus" does not because of the
            // appended '/'. The first matching grant wins.
            if (treePath.isEmpty() || relative.equals(treePath) || relative.startsWith(treePath + "/")) {
                return uri;
            }
        }
        return null;
    }

    private static String getRelativePath(String root, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }
        // The root itself maps to the empty relative path; callers pass a root that is a prefix of
        // the path.
        if (path.length() <= root.length()) {
            return "";
        }
        // The +1 drops the separator: "/storage/1234-ABCD/Music/a.mp3" with that root gives
        // "Music/a.mp3".
        return path.substring(root.length() + 1);
    }

    /**
     * Walks from a granted tree down to the file. With create set, missing folders are created on
     * the way, and the file itself as a folder or, for isDirectory false, as a file.
     */
    private static DocumentFile getDocumentFile(Context context, File file, boolean isDirectory, boolean create) {
        // A non-null tree means findTreeUri already found a removable volume for the file, so the
        // root below is not null.
        Uri treeUri = findTreeUri(context, file);
        if (treeUri == null) {
            return null;
        }
        String root = getExtSdCardFolder(context, file);
        String relative = getRelativePath(root, file);
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        // The relative path is re-based onto the tree: with tree path "Music", "Music/a.mp3"
        // becomes "a.mp3" and "Music" itself becomes empty. A whole-volume tree leaves the path
        // unchanged.
        String treePath = treeId.substring(treeId.indexOf(':') + 1);
        if (!treePath.isEmpty()) {
            relative = relative.length() > treePath.length() ? relative.substring(treePath.length() + 1) : "";
        }

        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        // An empty relative path means the target is the tree's own folder, which is returned as
        // it is, without creating anything or checking isDirectory.
        if (document == null || relative.isEmpty()) {
            return document;
        }
        String[] parts = relative.split("/");
        for (int i = 0; i < parts.length; i++) {
            DocumentFile next = document.findFile(parts[i]);
            if (next == null) {
                if (!create) {
                    return null;
                }
                // Missing intermediate levels always become folders; only the last level becomes a
                // file, and only when isDirectory is false.
                boolean last = i == parts.length - 1;
                if (last && !isDirectory) {
                    next = document.createFile(getMimeType(parts[i]), parts[i]);
                } else {
                    next = document.createDirectory(parts[i]);
                }
                // A failed create ends the walk with null; levels already created stay.
                if (next == null) {
                    return null;
                }
            }
            document = next;
        }
        return document;
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 skips names with no dot and names that start with one, such as
        // ".nomedia". "Song.MP3" is looked up as "mp3", and Locale.ROOT keeps that lowercasing
        // independent of the device language.
        if (dot > 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }
}
