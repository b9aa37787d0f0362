package com.zalvono.dsnote.utils

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.zalvono.sylibx.applog.core.SyLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Helper class for the easy access to the file system
 */
object FileHelper {
    const val ROOT = "DSnote"
    const val TEMP = "tmp"
    @JvmField
    val TEMP_ROOT_IN_DOWNLOAD = ROOT + File.separator + TEMP
    const val STORAGE_ROOT = "/storage/emulated/0"

    @JvmStatic
    fun trimPathToDownload(path: String, includeDownload: Boolean): String {
        val downloadDir = "/" + Environment.DIRECTORY_DOWNLOADS + "/"
        val compactPath = path.replace(("^.+$downloadDir(.+)").toRegex(), "$1")
        return if (includeDownload) downloadDir + compactPath else compactPath
    }

    @JvmOverloads
    @JvmStatic
    fun copyAttachmentToDownload(context: Context, srcFile: File, newFileName: String? = null): String? {
        // A null or blank name falls back to the source file's own name.
        val name = if (newFileName.isNullOrBlank()) srcFile.name else newFileName
        return copyToDownload(context, srcFile, ROOT, name)
    }

    @JvmStatic
    fun copyToDownloadTempForSkitch(context: Context, srcFile: File): String? {
        val suffix = srcFile.extension
        // The hash of the File object becomes the name, so the same path always maps to the same
        // temp name, e.g. "12345.png".
        return copyToDownload(context, srcFile, ROOT, TEMP, srcFile.hashCode().toString() + "." + suffix)
    }

    @JvmStatic
    fun deleteAllTempSkitchFiles(context: Context): Boolean {
        // The match is on MediaStore RELATIVE_PATH rather than on disk paths, so only entries this
        // app can see through the resolver are removed.
        val filePath = Environment.DIRECTORY_DOWNLOADS + File.separator + TEMP_ROOT_IN_DOWNLOAD
        // Returns true only when at least one row was deleted; an empty temp folder yields false.
        return (context.contentResolver.delete(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            MediaStore.Downloads.RELATIVE_PATH + " LIKE ? ",
            arrayOf(filePath + File.separator + "%")
        )
            > 0).also { SyLog.d("All temp files for skitch are deleted by SAF : $it") }
    }

    /**
     * Copy [srcFile] to destination folder of the system "Download" folder
     *
     * @param context a valid [Context] object
     * @param srcFile source [File] to be copied with its name
     * @param destSegment destination path as a [String] array, the last is considered as the name of the destination file.
     * @return path to the destination file. If anything wrong, `null` is returned
     */
    @JvmStatic
    fun copyToDownload(context: Context, srcFile: File, vararg destSegment: String): String? {
        // With one segment the file lands directly in Downloads; with more, all but the last form
        // the folder, e.g. ("DSnote", "tmp", "a.png") gives folder "DSnote/tmp".
        if (destSegment.isEmpty()) throw IllegalStateException("Require at least 1 `destSegment` argument for file name")
        val destPath = destSegment.dropLast(1).joinToString(File.separator)
        val destFileName = destSegment.last()
        return copyToDownloadSAF(context, srcFile, destPath, destFileName)
    }

    /**
     * Copy the [srcFile] to destination by SAF
     *
     * @param context application's [Context] object
     * @param srcFile source [File] object to be copied
     * @param destPath destination path
     * @param destFileName destination file name
     * @return path on external storage of the copied file, `null` if failed
     */
    private fun copyToDownloadSAF(context: Context, srcFile: File, destPath: String, destFileName: String): String? {
        SyLog.d("Copy file to download by SAF")
        val contentResolver = context.contentResolver

        val values = ContentValues()
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + destPath)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, destFileName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(srcFile))
        // IS_PENDING keeps the entry hidden from other apps until the bytes are written; it is
        // cleared at the end.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)

        try {
            // A null from insert or openOutputStream returns null, leaving no pending row cleanup
            // here.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            val outStream = contentResolver.openOutputStream(uri) ?: return null
            doCopyByStream(FileInputStream(srcFile), outStream)

            values.clear()
            // Publishing only after the copy, so readers never see a partial file.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)

            // The stored name is read back because MediaStore may rename on collision, e.g. adding
            // a suffix, so the returned path matches the real entry.
            contentResolver.query(
                uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH), null, null, null
            )?.use {
                if (it.moveToFirst()) {
                    val colPath = it.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                    val colName = it.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    // RELATIVE_PATH already ends with a separator, so the name is appended
                    // directly.
                    return STORAGE_ROOT + File.separator + it.getString(colPath) + it.getString(colName)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Copy the [srcFile] to destination by the legacy file API
     *
     * @param srcFile source [File] object to be copied
     * @param destPath destination path
     * @param destFileName destination file name
     * @return path on external storage of the copied file, `null` if failed
     */
    private fun copyToDownloadLegacy(srcFile: File, destPath: String, destFileName: String): String? {
        SyLog.d("Copy file to download by legacy")
        try {
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), destPath)
            folder.mkdirs()

            var dest = File(folder, destFileName)
            val nameWithoutEx = dest.nameWithoutExtension
            val ext = dest.extension
            var i = 1
            // Picks the first free name, e.g. "a.png" then "a (1).png", "a (2).png".
            while (dest.exists()) {
                val newName = "$nameWithoutEx (${i++})" + if (ext.isNotEmpty()) ".$ext" else ""
                dest = File(folder, newName)
            }

            doCopyByStream(FileInputStream(srcFile), FileOutputStream(dest))
            return dest.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Helper method to calculate the MIME type of the [file] by its file type
     *
     * @param file source [File] to calculate its MIME type
     * @return MIME of the [file], empty [String] if failed to acquire
     */
    private fun getMimeType(file: File): String {
        // An unknown or missing extension gives an empty MIME type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: ""
    }

    /**
     * Helper method to copy an [InputStream] to an [OutputStream]
     *
     * @param inStream source [InputStream] to read data
     * @param outStream destination [OutputStream] to write data
     */
    private fun doCopyByStream(inStream: InputStream, outStream: OutputStream) {
        val buffer = ByteArray(2048)
        var length: Int
        try {
            // Reads until -1 (end of stream), writing only the bytes actually read.
            while (inStream.read(buffer, 0, buffer.size).also { length = it } != -1) outStream.write(buffer, 0, length)
            outStream.flush()
        } finally {
            inStream.close()
            outStream.close()
        }
    }
}
