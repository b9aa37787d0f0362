/*
 * Stores note content and attachment files on app-private storage, and answers questions about
 * notes through content-provider queries. There are two trees. sRootFolder holds one folder per
 * note with its content.html. ROOT_PATH holds per-note attachment and thumb folders, plus a
 * per-note temp area under sAttachmentTempFolder. initNoteUtils must run before the temp-folder
 * helpers, because sAttachmentTempFolder stays null until then. The remaining helpers update menu
 * badges and the search result label, rewrite note links inside HTML, fetch joined smart-notebook
 * tags from the server, and delete a note's attachment files on a background thread while keeping
 * files still queued for upload.
 */
package com.zalvono.dsnote.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.google.gson.Gson;
import com.zalvono.dsnote.App;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetNoteOperation;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.AESException;
import com.zalvono.dsnote.loaders.CreateAttachmentLoader;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.models.ListFilter;
import com.zalvono.dsnote.net.ApiNSTag;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.TagListVo;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylib.util.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NoteUtils {

    private static final String TAG = NoteUtils.class.getSimpleName();

    private static final String CONTENT_HTML = "content.html";

    public static final String ATTACHMENT = "attachment";

    public static final String THUMB = "thumb";

    /**
     * Resolved once, at class load, from the application context as files/attaches/DSnote;
     * per-note attachment and thumb folders, and notebook folders removed by deleteNotebookFolder,
     * live directly under it.
     */
    public static final String ROOT_PATH = new File(new File(App.getContext().getFilesDir(), "attaches"), "DSnote").getPath();

    public static final String TEMP_PATH = ROOT_PATH + File.separator + ".temp";

    /**
     * Folder name placed under the app's data directory, not filesDir; see
     * getInternalDownloadFile.
     */
    public static final String INTERNAL_DOWNLOAD_FOLDER = "raw_img_download";

    public static final String DS_NOTE = "DSnote";

    private static final String ATTACHES = "attaches";

    /**
     * Folder name under filesDir; initNoteUtils creates it and keeps it in sAttachmentTempFolder.
     */
    public static final String ATTACHMENT_TEMP = "attachment_tmp";

    /**
     * Context.getDir creates this private directory if it is missing, so the single-level mkdir
     * calls for note folders below can rely on it existing.
     */
    private static final File sRootFolder = App.getContext().getDir(DS_NOTE, Context.MODE_PRIVATE);
    /**
     * Null until initNoteUtils runs; getAttachmentTempFolderPath dereferences it directly, while
     * clearAttachmentTempFolder checks for null first.
     */
    private static File sAttachmentTempFolder = null;


    /**
     * Creates the temp attachment folder and ROOT_PATH if absent, using mkdirs so every missing
     * parent level is made; the mkdirs results are ignored, so a failure only shows up later when
     * files are written.
     */
    public static void initNoteUtils(Context context) {
        // Falls back to the given context when it reports no application context; only getFilesDir
        // is read from it.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Init temp folder instance.
        File attachmentTempFolder = new File(appContext.getFilesDir(), ATTACHMENT_TEMP);
        if (!attachmentTempFolder.exists()) {
            attachmentTempFolder.mkdirs();
        }
        sAttachmentTempFolder = attachmentTempFolder;

        // mkdirs is needed here because neither the attaches level nor the DSnote level may exist
        // yet, and later per-note folders are made with single-level mkdir calls.
        File rootPath = new File(ROOT_PATH);
        if (!rootPath.exists()) {
            rootPath.mkdirs();
        }
    }

    /**
     * Uses mkdir, not mkdirs, since the data directory itself already exists; the result is not
     * checked, so the returned folder may be missing if creation failed.
     */
    public static File getInternalDownloadFile() {
        File file = new File(App.getContext().getApplicationInfo().dataDir, INTERNAL_DOWNLOAD_FOLDER);
        if(!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Delegates to the library helper, passing the application context along with the folder.
     */
    public static boolean mkdir(String folderPath) {
        return FileUtils.mkdir(App.getContext(), new File(folderPath));
    }

    /**
     * An empty noteId writes nothing and reports success. The content file is written even if the
     * folder could not be made; a write failure is logged and makes the result false.
     */
    public static boolean setContent(String noteId, String content) {
        // Tracks only whether the note folder could be made; the write result is combined with it
        // at the end.
        boolean result = true;
        if(TextUtils.isEmpty(noteId)) {
            return true;
        }

        // create note folder if it's not existed
        File noteFolder = new File(sRootFolder, noteId);
        // A single mkdir is enough because sRootFolder is created by getDir.
        if(!noteFolder.exists()) {
            result = noteFolder.mkdir();
        }

        // write note content
        File content_file = new File(noteFolder, CONTENT_HTML);
        // write is evaluated first, so the content is always attempted even when mkdir failed; a
        // false from either step makes the result false.
        return write(content_file, content) && result;
    }

    /**
     * Discards the boolean result of the File overload, so callers cannot see a failed write.
     */
    public static void write(String folderPath, String filename, String string) {
        write(new File(folderPath, filename), string);
    }

    /**
     * Like the overload above, the write result is dropped.
     */
    public static void write(String filePath, String string) {
        write(new File(filePath), string);
    }

    /**
     * Failures are logged, never thrown, and return false; a null string writes an empty file, and
     * any existing content is replaced, not appended.
     */
    public static boolean write(File file, String string) {
        BufferedWriter writer = null;
        try {
            // The file is created first so that canWrite below checks a real file rather than
            // reporting false for a missing one.
            if (!file.exists()) {
                file.createNewFile();
            }
            if (!file.canWrite()) {
                throw new IOException("file cannot write: " + file.getPath());
            }
            // FileWriter truncates the file and uses the platform default charset, which is UTF-8
            // on Android.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(string == null ? "" : string);
            // Closed here, so that a failure to flush the buffer (a full disk) is reported too.
            writer.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "FileUtils.write(): ", e);
            return false;
        } finally {
            // Covers the paths where an exception is thrown before the explicit close; closing an
            // already closed BufferedWriter does nothing.
            IOUtils.closeSilently(writer);
        }
    }

    /**
     * Returns null for an empty id or a missing note folder; otherwise it returns the content.html
     * path even when that file does not exist yet.
     */
    public static File getContentFile(String noteId) {
        if(TextUtils.isEmpty(noteId)) {
            return null;
        }

        // Return null if note folder is not existed
        File noteFolder = new File(sRootFolder, noteId);
        if(!noteFolder.exists()) {
            return null;
        }

        // Get note content file
        return new File(noteFolder, NoteUtils.CONTENT_HTML);
    }

    /**
     * Get {@code noteId} note's content.
     * @return empty string if there is no specified note
     */
    public static String getContent(String noteId) {
        if(TextUtils.isEmpty(noteId)) {
            return "";
        }

        // Return empty string if note folder is not existed
        File noteFolder = new File(sRootFolder, noteId);
        if(!noteFolder.exists()) {
            return "";
        }

        // Get note content file
        File contentFile = new File(noteFolder, NoteUtils.CONTENT_HTML);
        // An empty content.html is created so that a note folder without content reads back as ""
        // instead of failing in read.
        if (!contentFile.exists()) {
            try {
                contentFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // May still return null if the file could not be created or read, since read returns null
        // on any IOException.
        return read(contentFile);
    }

    /**
     * Joins folder and name with the File(parent, child) constructor rather than the string built
     * for the emptiness check.
     */
    public static String read(String folderPath, String filename) {
        String filePath = folderPath + File.separator + filename;
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        return read(new File(folderPath, filename));
    }

    public static String read(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        return read(new File(filePath));
    }

    /**
     * Reads the whole file as text in 1024-char chunks. Any IOException, including a missing file,
     * is logged and gives null, so callers must tell null apart from "" for an empty file.
     */
    public static String read(File file) {
        BufferedReader reader = null;

        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            final char[] buf = new char[1024];
            // Only the first count characters are appended, because the last read can fill just
            // part of the buffer.
            for (int count = reader.read(buf); count != -1; count = reader.read(buf)) {
                builder.append(String.valueOf(buf, 0, count));
            }
            return builder.toString();
        } catch (IOException e) {
            Log.e(TAG, "FileUtils.read(): ", e);
        } finally {
            IOUtils.closeSilently(reader);
        }

        return null;
    }

    /**
     * Create a new Note. This will new a dir, which name {@code noteId} under whole notes root folder.
     * The created file tree will be like:<br/>
     * <pre>
     * DSnote/
     * 	 `-- {@code noteID}
     * </pre>
     *
     * @param noteId new noteId
     * @return true if create success or false.
     */
    public static boolean createNoteIfNotExists(String noteId) {
        // Results are combined with &= so that every later step still runs after a failure; for
        // example, a failed note-folder mkdir still lets the thumb folder be made, but the method
        // returns false.
        boolean success = true;

        // create note folder
        File noteFolder = new File(sRootFolder, noteId);
        if (!noteFolder.exists()) success &= noteFolder.mkdir();

        // create thumb folder
        File thumbFolder = new File(ROOT_PATH, noteId);
        if (!thumbFolder.exists()) {
            success &= thumbFolder.mkdir();
            // The attachment subfolder is made only when this folder was newly and successfully
            // created; if the folder already existed it is not checked, and getAttachmentFolder
            // creates it on demand.
            if (success) {
                File attachmentFolder = new File(thumbFolder, ATTACHMENT);
                if (!attachmentFolder.exists()) {
                    success &= attachmentFolder.mkdir();
                }
            }
        }

        // Tell media not scan those folders.
        File noMedia = new File(thumbFolder, ".nomedia");
        // If the folder could not be made, createNewFile throws IOException, which is only
        // printed; success is already false from the failed mkdir in that case.
        try {
            success &= noMedia.exists() || noMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Empties both roots but keeps the root folders themselves; everything under ROOT_PATH goes,
     * including notebook folders and any temp folder there.
     */
    public static void deleteAll() {
        File noteFolder = sRootFolder;
        // listFiles returns null when the folder is missing or cannot be listed, and the loop is
        // then skipped.
        if (noteFolder.listFiles() != null && noteFolder.exists()) {
            // delete attachment files
            File[] list = noteFolder.listFiles();
            for (File noteFile : list) {
                delete(noteFile);
            }
        }

        File folder = new File(ROOT_PATH);
        if (folder.listFiles() != null && folder.exists()) {
            // delete attachment thumb files
            File[] list = folder.listFiles();
            for (File f : list) {
                delete(f);
            }
        }
    }

    /**
     * Delete whole {@code id} tree under notes root folder, includes note and folder.
     */
    public static boolean deleteNotebookFolder(String id) {
        // Removes ROOT_PATH/id and everything in it; returns false if that path does not exist.
        String path = ROOT_PATH + File.separator + id;
        return delete(path);
    }

    /**
     * Delete {@code noteId} note tree under notes root folder, includes note and folder.
     */
    public static boolean deleteNoteFolder(String noteId) {
        // An empty id touches nothing and counts as success.
        if (TextUtils.isEmpty(noteId)) {
            return true;
        }

        boolean success = true;
        // Folder
        File noteFolder = new File(sRootFolder, noteId);
        // Both deletions run regardless of each other; delete returns false for a missing folder,
        // so a note with a content folder but no attachment folder reports false.
        success &= delete(noteFolder);

        // Thumb
        File thumbFolder = new File(ROOT_PATH, noteId);
        success &= delete(thumbFolder);

        // Attachment is inside Thumb
        return success;
    }

    public static boolean delete(String folderPath, String fileName) {
        String path = folderPath + File.separator + fileName;
        // The emptiness check is applied to the joined string, and the File is then built from the
        // two parts.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return delete(new File(folderPath, fileName));
    }

    public static boolean delete(String folderPath) {
        // An empty path is reported as a failure without touching the disk.
        if (TextUtils.isEmpty(folderPath)) {
            return false;
        }
        return delete(new File(folderPath));
    }

    /**
     * Delete {@code file} thoroughly.<br/>
     * If {@code file} is folder, delete it and all containing file within.<br/>
     * If {@code file} is file, delete it.
     */
    public static boolean delete(File file) {
        // A missing file counts as a failure, so callers deleting something already gone get
        // false.
        if (!file.exists()) {
            return false;
        }

        boolean success = true;

        // Depth-first: every child is attempted even after one fails, and the folder itself goes
        // last because File.delete removes only empty directories.
        if (file.isDirectory()) {
            File[] filesInFolder = file.listFiles();
            for (File aFilesInFolder : filesInFolder) {
                success &= delete(aFilesInFolder);
            }
            success &= file.delete();
        } else if (file.isFile()) {
            success = file.delete();
        }

        if (!success) {
            Log.e(TAG, "file delete failed");
        }
        return success;
    }

    public static boolean deleteTemp(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return deleteTemp(new File(filePath));
    }

    /**
     * Walks the tree like delete, but removes only files whose path ends in .sydownload; folders
     * and all other files are kept and count as success. A missing root gives false.
     */
    public static boolean deleteTemp(File file) {
        if (!file.exists()) {
            return false;
        }

        boolean success = true;

        if (file.isDirectory()) {
            File[] filesInFolder = file.listFiles();
            for (File aFilesInFolder : filesInFolder) {
                success &= deleteTemp(aFilesInFolder);
            }
        } else if (file.isFile()) {
            if (file.getPath().endsWith(".sydownload")) {
                success = file.delete();
            }
        }

        if (!success) {
            Log.e(TAG, "file delete failed");
        }
        return success;
    }

    public static boolean deleteThumb(String noteId) {
        // Targets ROOT_PATH/noteId/thumb/thumb.png; the result is false when that file does not
        // exist.
        String path = ROOT_PATH + File.separator + noteId + File.separator + THUMB;
        return delete(path, "thumb.png");
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        return saveBitmapToFile(bitmap, new File(path));
    }

    /**
     * Save {@link Bitmap} to a {@link File} with JPEG format.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File file) {
        FileOutputStream foup = null;

        boolean result = true;
        try {
            // FileOutputStream fails with FileNotFoundException, an IOException, when the parent
            // folder is missing.
            foup = new FileOutputStream(file);
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, foup);
        } catch (IOException e) {
            result = false;
        } finally {
            // close file descriptor
            IOUtils.closeSilently(foup);
        }
        return result;
    }

    /**
     * Streams one file into another through saveInputStreamToFile; false if the source cannot be
     * opened or the copy fails.
     */
    public static boolean saveToFile(File fileFrom, File fileTo) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileFrom);
            return saveInputStreamToFile(fis, fileTo);
        } catch (IOException e) {
            return false;
        } finally {
            // close file descriptor
            IOUtils.closeSilently(fis);
        }
    }

    /**
     * Get full attachment file path of {@code noteId}.
     */
    public static String getAttachmentPath(String noteId, String fileId, String baseExtension) {
        File noteFolder = new File(ROOT_PATH, noteId);
        if (!noteFolder.exists()) {
            noteFolder.mkdir();
        }
        File attachmentFolder = new File(noteFolder, ATTACHMENT);
        if (!attachmentFolder.exists()) {
            attachmentFolder.mkdir();
        }
        String subPath = TextUtils.isEmpty(baseExtension) ? fileId : (fileId + "." + baseExtension);
        return attachmentFolder + File.separator + subPath;
    }

    /**
     * Get Attachment temp folder path.
     */
    public static String getAttachmentTempFolderPath() {
        // Requires initNoteUtils to have run first; before that sAttachmentTempFolder is null.
        return sAttachmentTempFolder.getAbsolutePath();
    }

    /**
     * Get full attachment file temp path of {@code noteId}.
     * @see #getAttachmentPath(String, String, String)
     */
    public static String getAttachmentTempFilePath(String noteId, String fileId, String baseExtension) {
        // Same naming as getAttachmentPath, but placed under the temp folder for the note, and the
        // path returned is absolute.
        File attachmentFolder = getAttachmentTempFolder(noteId);
        if (!attachmentFolder.exists()) {
            attachmentFolder.mkdirs();
        }
        String subPath = TextUtils.isEmpty(baseExtension) ? fileId : (fileId + "." + baseExtension);
        File attachmentFile = new File(attachmentFolder, subPath);
        return attachmentFile.getAbsolutePath();
    }

    /**
     * Save input stream to attachment of {@code noteId}
     *
     * @return The file written.
     */
    public static File saveInputStreamToAttachment(InputStream in,
                                                   String noteId, String fileId, String baseExtension) {
        // The boolean from saveInputStreamToFile is ignored, so the returned File may be partial
        // or absent; callers must check it themselves.
        String path = getAttachmentPath(noteId, fileId, baseExtension);
        File file = new File(path);
        saveInputStreamToFile(in, file);
        return file;
    }

    public static boolean saveInputStreamToFile(InputStream in, String path) {
        return saveInputStreamToFile(in, new File(path));
    }

    /**
     * Copies in 4 KiB blocks until read returns -1, replacing any existing file. The input stream
     * is left open, so its owner must close it.
     */
    public static boolean saveInputStreamToFile(InputStream in, File file) {

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] b = new byte[4 * 1024];
            int len;
            while ((len = in.read(b)) >= 0) {
                out.write(b, 0, len);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveToFile: ", e);
            return false;
        } finally {
            // flush file and close file descriptor
            IOUtils.closeSilently(out);
        }
    }

    /**
     * Copies both the content folder and the attachment/thumb folder; the second copy runs even if
     * the first failed.
     */
    public static boolean copyNoteFolder(String fromId, String toId) {
        boolean success = true;
        success &= copyFolder(new File(sRootFolder, fromId), new File(sRootFolder, toId));
        // thumb folder
        success &= copyFolder(new File(ROOT_PATH, fromId), new File(ROOT_PATH, toId));
        return success;
    }

    public static boolean copyFolder(String fromPath, String toPath) {
        // Equal paths return at once, because copy deletes each destination file before copying,
        // and here the destination would be the source itself.
        if(fromPath.equals(toPath)) {
            return true;
        }

        return copyFolder(new File(fromPath), new File(toPath));
    }

    /**
     * Recursive copy that creates the destination as needed; one failed child does not stop the
     * others. A null or unlistable source copies nothing, and the result then reflects only the
     * folder creation.
     */
    public static boolean copyFolder(File fromFolder, File toFolder) {

        boolean success = true;
        if (!toFolder.exists()) {
            success = toFolder.mkdirs();
        }
        if (success && fromFolder != null && fromFolder.listFiles() != null) {
            for (File fileFrom : fromFolder.listFiles()) {
                boolean result = true;
                if (fileFrom.isDirectory()) {
                    result = copyFolder(fileFrom, new File(toFolder, fileFrom.getName()));
                } else {
                    result = copy(fileFrom, new File(toFolder, fileFrom.getName()));
                }
                success &= result;
            }
        }
        return success;
    }

    public static boolean copy(File fileFrom, File fileTo) {
        Context context = App.getContext();
        // Any existing destination is removed before the library copy runs, so the result replaces
        // it rather than merging into it.
        if (fileTo.exists()) {
            FileUtils.deleteFile(context, fileTo);
        }
        return FileUtils.copyFile(context, fileFrom, fileTo);
    }

    public static boolean moveFolder(String fromPath, String toPath) {
        // Equal paths return at once; otherwise each file would be deleted as its own destination
        // before the rename.
        if(fromPath.equals(toPath)) {
            return true;
        }

        return moveFolder(new File(fromPath), new File(toPath));
    }

    /**
     * Moves file by file with renameTo, recursing into subfolders, then deletes the emptied source
     * folder. Existing destination files are replaced. renameTo only works within one filesystem,
     * so a cross-volume move gives false.
     */
    public static boolean moveFolder(File fromFolder, File toFolder) {
        boolean success = true;
        if (!toFolder.exists()) {
            success = toFolder.mkdirs();
        }
        if (success) {
            for (File fileFrom : fromFolder.listFiles()) {
                boolean result = true;
                if (fileFrom.isDirectory()) {
                    result = moveFolder(fileFrom, new File(toFolder, fileFrom.getName()));
                } else {
                    File fileTo = new File(toFolder, fileFrom.getName());
                    if (fileTo.exists()) {
                        success &= fileTo.delete();
                    }
                    result = fileFrom.renameTo(fileTo);
                }
                success &= result;
            }

            // Succeeds only when every child was moved out, since File.delete refuses non-empty
            // folders.
            success &= fromFolder.delete();
        }
        return success;
    }

    /**
     * Returns URL-safe Base64 of the UTF-8 bytes, unwrapped and unpadded, followed by "_mobile_"
     * and 16 random digits. For example, "ab" encodes as YWI, giving something like
     * YWI_mobile_0042913800071234.
     */
    public static String generateRef(String source) {
        try {
            String str = Base64.encodeToString(source.getBytes("UTF-8"),
                    Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
            SecureRandom rnd = new SecureRandom();
            // Each %04d keeps leading zeros, so every block is four digits: nextInt returning 42
            // gives 0042, and the suffix is always 16 digits long.
            String num = String.format(Locale.ENGLISH, "%04d%04d%04d%04d",
                    rnd.nextInt(10000),
                    rnd.nextInt(10000),
                    rnd.nextInt(10000),
                    rnd.nextInt(10000));
            return str + "_mobile_" + num;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "generateRef:", e);
            return null;
        }
    }

    /**
     * Returns ROOT_PATH/noteId/attachment as a string, creating missing levels; the path is
     * returned even if creation failed.
     */
    public static String getAttachmentFolder(String noteId) {
        String path = ROOT_PATH + File.separator + noteId + File.separator + ATTACHMENT;
        File folder = new File(path);
        if (!folder.exists()) folder.mkdirs();
        return path;
    }

    /**
     * Per-note subfolder of the temp attachment folder, created with mkdirs on demand.
     */
    public static File getAttachmentTempFolder(String noteId) {
        File folder = new File(sAttachmentTempFolder, noteId);
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    /**
     * Returns ROOT_PATH/noteId/thumb, creating missing levels on demand.
     */
    public static String getThumbFolder(String noteId) {
        String path = ROOT_PATH + File.separator + noteId + File.separator + THUMB;
        File folder = new File(path);
        if (!folder.exists()) folder.mkdirs();
        return path;
    }

    public static String getFileFolder(String noteId, String prefix) {
        // Only the exact THUMB prefix selects the thumb folder; any other prefix maps to the
        // attachment folder.
        if (prefix.equals(THUMB)) {
            return getThumbFolder(noteId);
        }
        return getAttachmentFolder(noteId);
    }

    /**
     * Names the file after the prefix and keeps the original extension. For example, prefix thumb
     * and filename a.b.png give the last dot and extension png, so the result is
     * .../thumb/thumb.png. A filename like .hidden has its dot at index 0, so no extension is
     * added.
     */
    public static String getFilePath(String noteId, String prefix, String filename) {
        String path = getFileFolder(noteId, prefix);
        int index = filename.lastIndexOf(".");
        if (index > 0) {
            String ext = filename.substring(index + 1);
            return path + File.separator + prefix + "." + ext;
        }
        return path + File.separator + prefix;
    }

    /**
     * Replaces the action view with a fresh badge layout on every call and shows count on it; the
     * item is hidden when count is 0, but the view and listener are still set.
     */
    public static void updateAttachmentMenuItemWithBadge(
            MenuItem item, int count, View.OnClickListener listener) {
        if (item != null) {
            item.setActionView(R.layout.menuitem_with_badge);
            View v = item.getActionView();
            v.setOnClickListener(listener);

            ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.tool_attachment);

            TextView textView = (TextView) v.findViewById(R.id.badge);
            textView.setText(Integer.toString(count));
            item.setVisible(count > 0);
        }
    }

    public static void updateTodoMenuItemWithBadge(
            Context context, MenuItem item, boolean isReadOnly, int count, int incompleteCount,
            View.OnClickListener listener) {
        if (context == null) {
            Log.i(TAG, "context == null, ignore update todo menu item");
            return;
        }

        if (item != null) {
            item.setActionView(R.layout.menuitem_with_badge);
            // NetUtils decides support from the API name string.
            boolean isSupportTodo = NetUtils.supportApi(context, "SYNO.NoteStation.Todo");
            if(!isSupportTodo) {
                item.setVisible(false);
            } else if(isReadOnly) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
                View v = item.getActionView();
                v.setOnClickListener(listener);
                ImageView iv = (ImageView) v.findViewById(R.id.icon);
                iv.setImageResource(R.drawable.tool_todo);

                TextView badge = (TextView) v.findViewById(R.id.badge);
                if(count == 0) {
                    badge.setVisibility(View.GONE);
                } else {
                    badge.setVisibility(View.VISIBLE);
                    badge.setText(Integer.toString(incompleteCount));
                }
            }
        }
    }

    /**
     * Update search result display.
     *
     * @param context used to inflate the search result view
     * @param searchMenuView search menu
     * @param nextMenuItem next menu
     * @param prevMenuItem prev menu
     * @param totalCount total search result count
     * @param currentIndex current search result index
     */
    public static void updateSearchResult(Context context,
                                          @Nullable SearchView searchMenuView,
                                          @Nullable MenuItem nextMenuItem,
                                          @Nullable MenuItem prevMenuItem,
                                          int totalCount, int currentIndex) {
        if (nextMenuItem != null) {
            // Next is enabled only before the last result: with 5 results and index 4, 4 < 4 is
            // false, so it is disabled.
            nextMenuItem.setEnabled(totalCount > 0 && currentIndex < totalCount - 1);
        }

        if (prevMenuItem != null) {
            prevMenuItem.setEnabled(totalCount > 0 && currentIndex > 0);
        }

        if (searchMenuView != null) {
            // The result label is looked up by id inside the search plate, so after the first call
            // the existing view is reused rather than added again.
            LinearLayout searchPlate = (LinearLayout) searchMenuView.findViewById(R.id.search_plate);
            TextView searchResultTextView = (TextView) searchPlate.findViewById(R.id.search_result);
            if(searchResultTextView == null) {
                // Not add yet, init it.
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                View searchResultView = layoutInflater.inflate(R.layout.widget_search_result, searchPlate, false);
                searchResultTextView = (TextView) searchResultView;
                // Inserted at child index 1 of the search plate, after its first child.
                searchPlate.addView(searchResultView, 1);
            }

            // Set search result text.
            if(totalCount != 0) {
                // Shows a one-based position: index 0 of 5 reads 1/5.
                searchResultTextView.setText(String.format(Locale.ENGLISH, "%d/%d", currentIndex + 1, totalCount));
                searchResultTextView.setVisibility(View.VISIBLE);
            } else {
                searchResultTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts rows in the files table for the note whose ref is null; a SQLite failure is logged
     * and reported as 0.
     */
    public static int getNoteAttachmentCount(Context context, String noteId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    NoteProvider.CONTENT_URI_FILES,
                    new String[] { "count(*) as count"},
                    "parent_id = ? and ref is null",
                    new String[] {noteId},
                    null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "ignore getNoteAttachmentCount failed: ", e);
        } finally {
            IOUtils.closeSilently(c);
        }
        return 0;
    }

    public static boolean hasAttachments(Context context, String noteId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    NoteProvider.CONTENT_URI_FILES,
                    new String[] { "_id" },
                    "exists(select NULL where parent_id = ? and ref is null)",
                    new String[] {noteId},
                    null);
            // Any returned row means true; a null cursor or a SQLite failure gives false.
            if (c != null) {
                return c.getCount() > 0;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "ignore getNoteAttachmentCount failed: ", e);
        } finally {
            IOUtils.closeSilently(c);
        }
        return false;
    }

    /**
     * Any shortcut row matching both the object id and the category's string form gives true;
     * query exceptions are not caught here.
     */
    public static boolean isShortcut(Context context, ShortcutDao.Category category, String refObjectId) {
        Cursor c = context.getContentResolver().query(
                NoteProvider.CONTENT_URI_SHORTCUTS,
                new String[]{"title"},
                "ref_object_id = ? and category = ? ",
                new String[]{ refObjectId, category.toString() },
                null);
        try {
            if (c != null) {
                return c.getCount() >= 1;
            }
        } finally {
            IOUtils.closeSilently(c);
        }
        return false;
    }

    /**
     * The pseudo ids shared, trash and allNotes select their own filters, and any other value is
     * treated as a notebook parent id. Every branch also requires empty = 0 and the given owner;
     * for example, trash counts rows with recycle = 1.
     */
    public static int getChildNoteCount(Context context, String notebookId, long userId) {
        Cursor c = null;
        try {
            String selection = "";
            String[] selectionArgs = null;
            switch (notebookId) {
                case "shared":
                    selection = "individual_shared = ? and recycle = ? and empty = ? and owner = ?";
                    selectionArgs = new String[]{
                            "1",
                            "0",
                            "0",
                            Long.toString(userId),
                    };
                    break;
                case "trash":
                    selection = "recycle = ? and empty = ? and owner = ?";
                    selectionArgs = new String[]{
                            "1",
                            "0",
                            Long.toString(userId),
                    };
                    break;
                case "allNotes":
                    selection = "recycle = ? and empty = ? and owner = ?";
                    selectionArgs = new String[]{
                            "0",
                            "0",
                            Long.toString(userId),
                    };
                    break;
                default:
                    selection = "parent_id = ? and recycle = ? and empty = ? and owner = ?";
                    selectionArgs = new String[]{
                            notebookId,     // PARENT_ID
                            "0",     // RECYCLE = 0
                            "0",     // EMPTY = 0
                            Long.toString(userId),
                    };
            }

            c = context.getContentResolver().query(
                    NoteProvider.CONTENT_URI_NOTES,
                    new String[]{"count(*) as count"},
                    selection,
                    selectionArgs,
                    null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            IOUtils.closeSilently(c);
        }
        return 0;
    }

    /**
     * Rewrite local note links so they point at the remote note (and smart notebook) ids.
     */
    public static String replaceNoteLink(Context context, String content) {
        Document doc = Jsoup.parse(content);
        if(doc == null) {
            return content;
        }

        Elements as = doc.select("a[href^=notestation://local]");
        for(Element a : as) {
            String href = a.attr("href");
            Uri uri = Uri.parse(href);
            try {
                String newHref = null;
                List<String> paths = uri.getPathSegments();
                String type =paths.get(0);
                String smartId = null;
                String noteId = null;
                // Any type other than smart is treated like self, and only its second segment is
                // used.
                if(type.equalsIgnoreCase("smart")) {
                    smartId = paths.get(1);
                    noteId = paths.get(2);
                } else {
                    noteId = paths.get(1);
                }

                String remoteNoteId = Utils.getRemoteNoteId(context, noteId);

                if(type.equalsIgnoreCase("smart")) {
                    String remoteSmartId = Utils.getRemoteSmartId(context, smartId);
                    newHref = "notestation://remote/smart/" + remoteSmartId + "/" + remoteNoteId;
                } else {
                    newHref = "notestation://remote/self/" + remoteNoteId;
                }

                a.attr("href", newHref);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return doc.body().html();
    }

    /**
     * If decryption fails the input comes back as it is, and if encryption fails the links are
     * rewritten and the result comes back unencrypted; callers get no signal either way.
     */
    public static String replaceEncryptNoteLink(Context context, String enContent, String key) {
        AES256Cipher cipher = new AES256Cipher();
        String content = enContent;
        try {
            content = cipher.decrypt(enContent, key);
        } catch (AESException e) {
            e.printStackTrace();
            return enContent;
        }

        // Rewriting works on the decrypted HTML and re-encrypts with the same key.
        content = replaceNoteLink(context, content);
        try {
            return cipher.encrypt(content, key);
        } catch (AESException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Check noteId (and smartId) exist or not. This check is for assigning note locator.
     */
    public static boolean isNoteExist(Context context, boolean isSmart, String smartId, String noteId, boolean bIgnoreRecycle) {
        if(TextUtils.isEmpty(noteId)) {
            Log.w(TAG, "isNoteExist(): noteId is empty");
            return false;
        }

        Cursor c = null;
        ContentResolver cr = context.getContentResolver();
        if(isSmart && !TextUtils.isEmpty(smartId)) {
            try {
                Uri uri = Uri.parse(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS + "/" + smartId);
                c = cr.query(uri, new String[] {"_id"}, null, null, null);
                // A null cursor is not treated as missing; the check moves on to the note lookup.
                if(c != null && c.getCount() <= 0) {
                    return false;
                }
            } finally {
                IOUtils.closeSilently(c);
            }
        }

        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            String[] projection = new String[] { "_id" };
            String selection = bIgnoreRecycle ? "empty = ? " : "recycle = ? and empty = ? ";
            String[] selectionArgs = bIgnoreRecycle ? new String[] {"0"}
                    : new String[] {"0", "0"};
            c = cr.query(uri, projection, selection, selectionArgs, null);
            if(c != null && c.getCount() > 0) {
                return true;
            }
        } finally {
            IOUtils.closeSilently(c);
        }

        return false;
    }

    /**
     * Given 'noteId' and get the parent_id data from note table.
     */
    public static String getNoteParentId(Context context, String noteId) {
        // Returns the note's parent_id, or null when the note row is absent; query exceptions are
        // not caught.
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
        Cursor c = context.getContentResolver().query(uri, new String[] { "parent_id" },
                null, null, null);
        try {
            if(c != null && c.moveToFirst()) {
                return c.getString(c.getColumnIndex("parent_id"));
            }
        } finally {
            IOUtils.closeSilently(c);
        }
        return null;
    }

    public static long getNoteCreateTime(Context context, String noteId) {
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
        Cursor c = context.getContentResolver().query(uri, new String[] { "ctime" },
                null, null, null);
        try {
            if(c != null && c.moveToFirst()) {
                return c.getLong(c.getColumnIndex("ctime"));
            }
        } finally {
            IOUtils.closeSilently(c);
        }
        // The fallback is the current time in whole seconds, so ctime values are read in the same
        // unit.
        return System.currentTimeMillis()/1000;
    }

    /**
     * Given 'userId' and get all joined Smart Notebook Tag List.
     * */
    public static TagListVo getJoinedSmartNotebookTags(Context context,
                                                               long userId,
                                                               Gson gson) throws IOException {
        // Returns null when the server lacks version 2 of the tag API. Otherwise an error in the
        // response is thrown as the mapped error code, and IOException from the call propagates.
        if(!NetUtils.supportApi(context, "SYNO.NoteStation.Tag", 2)) {
            return null;
        }

        ListFilter filter = new ListFilter();
        // Limits the list to tags of notebooks not owned by this user, which are the ones joined
        // from others.
        filter.setNotOwner(userId);
        if (gson == null) {
            gson = new Gson();
        }

        ApiNSTag request = new ApiNSTag(context);
        request.setApiName("SYNO.NoteStation.Tag")
                .setApiMethod(ApiNSTag.Method.LIST)
                .setApiVersion(2);
        // Gson encodes the string as a JSON string literal, so the parameter value is sent with
        // its quotes.
        request.putParam("perm_from", gson.toJson("smart"));
        request.putParam("filter", gson.toJson(filter.getFilter()));
        TagListVo vo = request.call(TagListVo.class);
        BasicVo.ErrorCodeVo error = vo.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        return vo;
    }

    /**
     * Deletes the temp folder together with everything in it; getAttachmentTempFolder recreates
     * the per-note parts on later use. In async mode a plain thread is started and not awaited.
     * Before initNoteUtils the folder is null and nothing happens.
     */
    public static void clearAttachmentTempFolder(boolean async) {
        if (sAttachmentTempFolder != null && sAttachmentTempFolder.isDirectory()) {
            if (async) {
                new Thread(() -> delete(sAttachmentTempFolder)).start();
            } else {
                delete(sAttachmentTempFolder);
            }
        }
    }

    /**
     * Runs on a new thread and returns at once. It lists the note's files, removes from that set
     * every file id still named in pending ATTACHMENT_CREATE sync rows, and deletes the rest from
     * the attachment folder. Only files on disk are removed; database rows are left alone.
     */
    public static void deleteNoteAttachments(Context context, String noteId) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            // Checked once at start; if the attachment loader holds the lock, the whole cleanup is
            // skipped rather than retried.
            if (CreateAttachmentLoader.locker.isLocked()) {
                return;
            }
            // Keyed by file id, so a duplicate file_id keeps only the last filename read.
            Map<String, String> fileName = new HashMap<>();
            Gson gson = new Gson();
            ContentResolver cr = appContext.getContentResolver();
            Cursor c = null;
            try {
                c = cr.query(
                        NoteProvider.CONTENT_URI_FILES,
                        null,
                        "parent_id = ? ",
                        new String[]{noteId},
                        null);
                if (c != null) {
                    while (c.moveToNext()) {
                        String fileId = c.getString(c.getColumnIndex("file_id"));
                        String name = c.getString(c.getColumnIndex("filename"));
                        fileName.put(fileId, name);
                    }
                }
            } finally {
                IOUtils.closeSilently(c);
            }
            try {
                c = cr.query(
                        SyncProvider.CONTENT_URI_SYNCS,
                        null,
                        "source = ? and action = ?",
                        new String[]{noteId, RequestEnum.ATTACHMENT_CREATE.toString()},
                        null);
                if (c != null) {
                    while (c.moveToNext()) {
                        String data = c.getString(c.getColumnIndex("data"));
                        // Files listed in a pending create operation have not been uploaded yet,
                        // so their local copies must survive.
                        SetNoteOperation.Data opData = gson.fromJson(data, SetNoteOperation.Data.class);
                        for (FileInfo info : opData.getFileInfos()) {
                            fileName.remove(info.fileId);
                        }
                    }
                }
            } finally {
                IOUtils.closeSilently(c);
            }

            for (Map.Entry<String, String> entry : fileName.entrySet()) {
                String fileId = entry.getKey();
                String name = entry.getValue();
                // The extension comes from the stored filename: fileId f1 with photo.jpg becomes
                // f1.jpg, while README or .bashrc, whose last dot is missing or at index 0, leave
                // f1 as is.
                int index = name.lastIndexOf(".");
                if (index > 0) {
                    fileId += name.substring(index);
                }

                String path = getAttachmentFolder(noteId);
                // Names come from the database, so each target is deleted only if it resolves
                // inside the attachment folder; both the id-based and the original file names are
                // tried.
                if (isInsideFolder(path, fileId)) {
                    delete(path, fileId);
                }

                if (isInsideFolder(path, name)) {
                    delete(path, name);
                }
            }
        }).start();
    }

    /**
     * Canonical paths resolve .. segments and links before comparing. The trailing separator on
     * the base stops a sibling such as attachment2 from matching the prefix attachment, and an
     * empty fileName resolves to the folder itself, which gives false. An IOException also gives
     * false.
     */
    private static boolean isInsideFolder(String folderPath, String fileName) {
        try {
            String base = new File(folderPath).getCanonicalPath() + File.separator;
            return new File(folderPath, fileName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e(TAG, "isInsideFolder: ", e);
            return false;
        }
    }
}
