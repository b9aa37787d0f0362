/*
 * Builds an archive of the selected notebooks and notes, hands it to FileHelper.copyToDownload and
 * reports progress along the way. The caller sets the notebook and note list before the task runs.
 * doNetworkAction calls compress, which writes each record as a JSON file in app-private storage
 * and streams it into a zip under the external files directory. The zip is then copied out and the
 * local copy is removed. A single ExportProgressDao instance is changed and republished at every
 * step, and abort and onPostFault both clean up through deleteZips.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.zalvono.dsnote.daos.ExportAttachmentDao;
import com.zalvono.dsnote.daos.ExportNoteDao;
import com.zalvono.dsnote.daos.ExportNotebookDao;
import com.zalvono.dsnote.daos.ExportProgressDao;
import com.zalvono.dsnote.utils.FileHelper;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.applog.core.SyLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportTask extends NetworkTask<Void, ExportProgressDao, File> {

    private static final String TAG = ExportTask.class.getSimpleName();

    private static final String EXPORT_FOLDER = "export";
    private final Context mContext;
    private final ExportProgressDao mExportProgressDao;
    private final Gson mGson;
    /**
     * Set only after compress returns, so deleteZips has nothing to act on before that point.
     */
    private File mZipFile;
    /**
     * Each pair is one notebook with its notes; it must be set before the task runs, because
     * createConfigJson and compress iterate it directly.
     */
    private List<Pair<ExportNotebookDao, List<ExportNoteDao>>> mNotebookDaoList;

    private OnProgressUpdateListener mProgressUpdateListener;
    private OnCancelListener mCancelListener;

    public ExportTask(Context context) {
        mContext = context;
        mGson = new Gson();
        mZipFile = null;
        mExportProgressDao = new ExportProgressDao();
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        mProgressUpdateListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mCancelListener = listener;
    }

    public void setNotebookDaoList(List<Pair<ExportNotebookDao, List<ExportNoteDao>>> list) {
        mNotebookDaoList = list;
    }

    @Override
    protected File doNetworkAction() throws IOException {
        mZipFile = compress();
        if (mZipFile == null) {
            throw new IOException("compress failed");
        }

        String path = FileHelper.copyToDownload(mContext, mZipFile, "DSnote", EXPORT_FOLDER, mZipFile.getName());
        // Runs before the path check, so the local zip is removed whether or not the copy
        // succeeded; a failed delete is only logged.
        if (!deleteZips()) {
            SyLog.w("Export task can not delete original zip file");
        }

        if (path == null) {
            throw new IOException("export failed");
        }

        // The result is the copied file at the returned path, not mZipFile, which has just been
        // deleted.
        return new File(path);
    }

    @Override
    public void abort() {
        super.abort();
        // deleteZips only acts once compress has returned and set mZipFile; the cancel listener is
        // told after that cleanup.
        deleteZips();
        if (mCancelListener != null) {
            mCancelListener.onCancelled();
        }
    }

    @Override
    protected void onProgressUpdate(ExportProgressDao... value) {
        super.onProgressUpdate(value);
        if (mProgressUpdateListener != null) {
            // Only the first value is forwarded; compress always publishes the one shared
            // mExportProgressDao, so listeners receive the same instance each time with its fields
            // updated.
            mProgressUpdateListener.onProgressUpdate(value[0]);
        }
    }

    @Override
    protected void onPostFault(Exception e) {
        deleteZips();
    }

    /**
     * Writes config.json with every notebook id under "notebook" and every note id under "note",
     * encrypted notes included. For example, notebook n1 with notes a and b plus n2 with note c
     * gives {"notebook":[n1,n2],"note":[a,b,c]}. MODE_PRIVATE overwrites any earlier file, and
     * IOExceptions propagate, unlike in the per-record writers.
     */
    private File createConfigJson() throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, List<String>> config = new HashMap();
        List<String> nbIdList = new ArrayList<>();
        List<String> noteIdList = new ArrayList<>();
        for (Pair<ExportNotebookDao, List<ExportNoteDao>> pair: mNotebookDaoList) {
            ExportNotebookDao notebookDao = pair.first;
            List<ExportNoteDao> noteDaoList = pair.second;
            nbIdList.add(notebookDao.getNotebookId());
            for (ExportNoteDao noteDao: noteDaoList) {
                noteIdList.add(noteDao.getNoteId());
            }
        }
        config.put("notebook", nbIdList);
        config.put("note", noteIdList);
        String json = mGson.toJson(config);
        FileOutputStream stream = mContext.openFileOutput("config.json", Context.MODE_PRIVATE);
        stream.write(json.getBytes());
        stream.close();
        return mContext.getFileStreamPath("config.json");
    }

    /**
     * Serializes the whole notebook record to a private file named by its id, and that name
     * becomes its archive entry name. An IOException is only printed, and the path is returned
     * regardless.
     */
    private File createNotebookJson(ExportNotebookDao notebookDao) {
        String id = notebookDao.getNotebookId();
        String json;
        try {
            json = mGson.toJson(notebookDao);
            FileOutputStream stream = mContext.openFileOutput(id, Context.MODE_PRIVATE);
            stream.write(json.getBytes());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mContext.getFileStreamPath(id);
    }

    /**
     * Works like createNotebookJson, but the file is named by the note id.
     */
    private File createNoteJson(ExportNoteDao noteDao) {
        String id = noteDao.getNoteId();
        String json;

        String content = noteDao.getContent();
        // Note links in the content are rewritten by NoteUtils.replaceNoteLink before
        // serialization; the change is made on the passed dao itself, so the caller's list holds
        // the rewritten content afterwards.
        noteDao.setContent(NoteUtils.replaceNoteLink(mContext, content));

        try {
            json = mGson.toJson(noteDao);
            FileOutputStream stream = mContext.openFileOutput(id, Context.MODE_PRIVATE);
            stream.write(json.getBytes());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mContext.getFileStreamPath(id);
    }

    /**
     * Entries are written in this order: config.json, then for each notebook its JSON, then each
     * unencrypted note's JSON followed by its attachments. Every entry name is a bare file name,
     * so the archive is flat. The zip stream is closed in the finally block even when a step
     * throws, and the exception still propagates.
     */
    private File compress() throws IOException {
        File dst = new File(mContext.getExternalFilesDir(null), generateZipFilename());

        FileOutputStream fos = new FileOutputStream(dst);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        ZipOutputStream zipOutputStream = new ZipOutputStream(bos);
        // Holds the file names of attachments already archived across the whole export, not per
        // note.
        HashSet<String> archiveHash = new HashSet();
        try {
            File file;
            FileInputStream fis;
            ZipEntry zipEntry;
            byte[] bytes;

            file = createConfigJson();
            zipEntry = new ZipEntry(file.getName());
            zipOutputStream.putNextEntry(zipEntry);
            // Each entry is copied in 1024-byte chunks; closeEntry sits in finally so the entry is
            // closed even if reading fails.
            bytes = new byte[1024];
            fis = null;
            try {
                fis = new FileInputStream(file);
                int length;
                while ((length = fis.read(bytes)) > 0) {
                    zipOutputStream.write(bytes, 0, length);
                }
            } finally {
                zipOutputStream.closeEntry();
                IOUtils.closeSilently(fis);
            }

            //Get Total NoteCount
            int totalNoteCount = 0;
            // The total counts only unencrypted notes, matching the notes skipped below, so
            // finished reaches the total at the last note; for example, notes a, b (encrypted) and
            // c give a total of 2.
            for (Pair<ExportNotebookDao, List<ExportNoteDao>> pair: mNotebookDaoList) {
                List<ExportNoteDao> noteDaoList = pair.second;
                for (ExportNoteDao noteDao: noteDaoList) {
                    if (!noteDao.isEncrypt()) {
                        totalNoteCount++;
                    }
                }
            }
            mExportProgressDao.setTotal(totalNoteCount);
            // The first publish carries the total with finished still at 0.
            publishProgress(mExportProgressDao);

            int finished = 0;
            for (Pair<ExportNotebookDao, List<ExportNoteDao>> pair: mNotebookDaoList) {
                ExportNotebookDao notebookDao = pair.first;
                List<ExportNoteDao> noteDaoList = pair.second;

                // The notebook title is published before its JSON is written, while the note title
                // and count still hold the previous notebook's last values.
                mExportProgressDao.setNotebookTitle(notebookDao.getTitle());
                publishProgress(mExportProgressDao);

                file = createNotebookJson(notebookDao);
                zipEntry = new ZipEntry(file.getName());
                zipOutputStream.putNextEntry(zipEntry);
                bytes = new byte[1024];
                fis = null;
                try {
                    fis = new FileInputStream(file);
                    int length;
                    while ((length = fis.read(bytes)) > 0) {
                        zipOutputStream.write(bytes, 0, length);
                    }
                } finally {
                    zipOutputStream.closeEntry();
                    IOUtils.closeSilently(fis);
                }

                for (ExportNoteDao noteDao: noteDaoList) {
                    // Encrypted notes are left out of the archive entirely, although config.json
                    // still lists their ids.
                    if (noteDao.isEncrypt()) {
                        continue;
                    }

                    mExportProgressDao.setNoteTitle(noteDao.getTitle());
                    // finished is incremented before the note is written, so with a total of 2 the
                    // first note reports 1 of 2 while it is being archived.
                    mExportProgressDao.setFinished(++finished);
                    publishProgress(mExportProgressDao);

                    file = createNoteJson(noteDao);
                    zipEntry = new ZipEntry(file.getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    bytes = new byte[1024];
                    fis = null;
                    try {
                        fis = new FileInputStream(file);
                        int length;
                        while ((length = fis.read(bytes)) > 0) {
                            zipOutputStream.write(bytes, 0, length);
                        }
                    } finally {
                        zipOutputStream.closeEntry();
                        IOUtils.closeSilently(fis);
                    }

                    Map<String, ExportAttachmentDao> attachment = noteDao.getAttachment();
                    // Only the map values are used; an attachment with no file, or with a file
                    // that no longer exists, is skipped without notice.
                    for (ExportAttachmentDao attachmentDao: attachment.values()) {
                        file = attachmentDao.getFile();
                        if (file != null && file.exists()) {
                            String archivePath = file.getName();
                            // Deduplication is by file name alone, so if two different files share
                            // a name, only the first one is archived.
                            if (!archiveHash.contains(archivePath)) {
                                archiveHash.add(archivePath);
                                zipEntry = new ZipEntry(archivePath);
                                zipOutputStream.putNextEntry(zipEntry);
                                try {
                                    fis = new FileInputStream(file);
                                    int length;
                                    while ((length = fis.read(bytes)) > 0) {
                                        zipOutputStream.write(bytes, 0, length);
                                    }
                                } finally {
                                    zipOutputStream.closeEntry();
                                    IOUtils.closeSilently(fis);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            IOUtils.closeSilently(zipOutputStream);
        }

        Log.d(TAG, "Archive created successfully: " + dst.getAbsolutePath());

        return dst;
    }

    /**
     * Produces "<time>_<random>_<owner>.nsx". getBestDateTimePattern may reorder the
     * yyyyMMdd_HHmmss skeleton and add locale separators, so slashes, backslashes and colons are
     * then replaced with '-'; for example, a time shown as 13:05:09 becomes 13-05-09.
     */
    private String generateZipFilename() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMdd_HHmmss");
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        Timestamp timeStamp = new Timestamp(cal.getTimeInMillis());
        String filename = sdf.format(timeStamp);
        filename = filename.replaceAll("[\\\\/:]", "-");

        Random r = new Random(System.currentTimeMillis());
        // nextInt(90000) yields 0 to 89999, so the number always has five digits, from 10000 to
        // 99999.
        int random = 10000 + r.nextInt(90000);

        long uid = NetUtils.getLinkedUID(mContext);
        // The owner name is looked up for the UID of the linked account.
        String username = NetUtils.getOwnerName(mContext, uid);

        return String.format(Locale.getDefault(), "%s_%d_%s.nsx", filename, random, username);
    }

    private boolean deleteZips() {
        // Short-circuits to false when no zip was recorded, when the file is already gone, or when
        // the delete fails; once doNetworkAction has removed the zip, later calls return false.
        return mZipFile != null && mZipFile.exists() && mZipFile.delete();
    }

    public interface OnProgressUpdateListener {
        void onProgressUpdate(ExportProgressDao progressDao);
    }

    public interface OnCancelListener {
        void onCancelled();
    }
}
