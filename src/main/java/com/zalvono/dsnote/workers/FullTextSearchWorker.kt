/*
 * Builds full-text search keys for notes and registers file attachments with the search provider,
 * running as background WorkManager jobs. Callers use the companion's enqueue functions, which put
 * an action name (and a note id) into the input data and queue unique work tagged
 * full_text_search. doWork branches on that action. indexNote reads one note row, turns its tags,
 * title and, for unencrypted notes, the visible HTML text into tokens, then updates or inserts the
 * note's search row. createAttachmentEntries walks the files table and adds an entry for each file
 * on disk that has none yet.
 */
package com.zalvono.dsnote.workers

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.BaseColumns
import android.util.Log
import androidx.concurrent.futures.ResolvableFuture
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import com.zalvono.dsnote.R
import com.zalvono.dsnote.providers.NoteProvider
import com.zalvono.dsnote.providers.SearchProvider
import com.zalvono.dsnote.utils.NoteUtils
import com.zalvono.dsnote.utils.ServiceHelper
import com.zalvono.dsnote.utils.Utils
import org.jsoup.Jsoup
import java.io.File

class FullTextSearchWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    private val gson = Gson()

    /**
     * Returns a future that is already complete, built synchronously by getForegroundInfo, which
     * WorkManager may request when the work runs as expedited.
     */
    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> =
        ResolvableFuture.create<ForegroundInfo>().apply { set(getForegroundInfo()) }

    fun getForegroundInfo(): ForegroundInfo {
        // The foreground notification always uses id 1.
        return ServiceHelper.getServiceNotification(
            applicationContext,
            R.string.notification_fts_indexing
        ).let { ForegroundInfo(1, it) }
    }

    override fun doWork(): Result {
        try {
            // A missing or unknown action does nothing and the work still reports success.
            when (inputData.getString(KEY_ACTION)) {
                ACTION_INDEX_NOTE -> indexNote(inputData.getString("noteId"))
                ACTION_UPDATE_ATTACHMENTS -> createAttachmentEntries()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Full text search work failed: ", e)
            return Result.failure()
        }
        return Result.success()
    }

    private fun indexNote(noteId: String?) {
        // A null or empty id returns without writing anything, and doWork still reports success.
        if (noteId.isNullOrEmpty()) return
        applicationContext.contentResolver.run {
            // Recycled notes are excluded, so for a recycled or missing note moveToFirst fails and
            // any existing search row is left untouched.
            query(
                Uri.parse(NoteProvider.CONTENT_URI_NOTES.toString() + "/" + noteId),
                null, "recycle != ? ", arrayOf("1"), null
            )?.use {
                if (!it.moveToFirst()) return
                // Each part is appended with a leading space, so the keys look like " <tag tokens>
                // <title tokens> <content tokens>".
                var searchKeys = ""
                // add tags
                val tags = it.getString(it.getColumnIndexOrThrow("tags"))
                if (!tags.isNullOrEmpty()) {
                    // Tags are stored as a JSON array of strings; they are joined with spaces and
                    // tokenized together, while malformed JSON throws and fails the work.
                    val taglist = gson.fromJson(tags, Array<String>::class.java)?.toList()
                    if (!taglist.isNullOrEmpty()) {
                        val tagStr = taglist.joinToString(" ")
                        searchKeys += " " + Utils.parseToken(tagStr)
                    }
                }
                // add title
                val title =
                    it.getString(it.getColumnIndexOrThrow("title"))
                if (!title.isNullOrEmpty()) {
                    searchKeys += " " + Utils.parseToken(title)
                }
                val encrypt =
                    it.getInt(it.getColumnIndexOrThrow("encrypt"))
                // Encrypted notes are indexed by tags and title only, never by content.
                if (encrypt != 1) { // add content for unencrypted note
                    val content = NoteUtils.getContent(noteId)
                    if (!content.isNullOrEmpty()) {
                        Jsoup.parse(content)?.run {
                            // Script, style and .hidden elements are removed so that only their
                            // visible text gets indexed.
                            select("script, style, .hidden").remove()
                            val text = text()
                            searchKeys += " " + Utils.parseToken(text)
                        }
                    }
                }
                val uri = Uri.parse(SearchProvider.CONTENT_URI_SEARCHES.toString() + "/" + noteId)
                val values = ContentValues().apply {
                    put("ref_object_id", noteId)
                    put("search_keys", searchKeys)
                }
                // Acts as an upsert: the update goes to the note's own search URI, and when it
                // changes no row, a new row is inserted.
                if (update(uri, values, null, null) < 1) {
                    insert(SearchProvider.CONTENT_URI_SEARCHES, values)
                }
            }
        }
    }

    private fun createAttachmentEntries() {
        applicationContext.contentResolver.run {
            query(
                NoteProvider.CONTENT_URI_FILES, null, "path is not null",
                null, null
            )?.use {
                // Every file row with a non-null path is checked; files missing on disk are
                // skipped and can be added on a later run.
                while (it.moveToNext()) {
                    val path = it.getString(it.getColumnIndexOrThrow("path"))
                    val file = File(path)
                    if (file.exists() && file.isFile) {
                        val fileId =
                            it.getString(it.getColumnIndexOrThrow("file_id"))
                        // Existing entries are never overwritten, so repeated runs do not create
                        // duplicates.
                        if (!isAttachmentExist(fileId)) {
                            val parentId =
                                it.getString(it.getColumnIndexOrThrow("parent_id"))
                            val md5 =
                                it.getString(it.getColumnIndexOrThrow("md5"))
                            val filename = it.getString(
                                it.getColumnIndexOrThrow("filename")
                            )
                            val ctime = it.getLong(it.getColumnIndexOrThrow("ctime"))
                            ContentValues().apply {
                                put("file_id", fileId)
                                put("parent_id", parentId)
                                put("md5", md5)
                                put("filename", filename)
                                put("ctime", ctime)
                                put("status", 101)
                            }.let { insert(SearchProvider.CONTENT_URI_ATTACHES, it) }
                        }
                    }
                }
            }
        }
    }

    private fun isAttachmentExist(fileId: String): Boolean {
        applicationContext.contentResolver.run {
            val path = SearchProvider.CONTENT_URI_ATTACHES.toString() + "/" + fileId
            val uri = Uri.parse(path)
            // A null cursor counts as "not present", so an insert is attempted.
            val cursor = query(uri, arrayOf(BaseColumns._ID), null, null, null) ?: return false
            // Any row at the file's id URI means the entry exists; the cursor is closed on both
            // paths.
            if (cursor.count > 0) {
                cursor.close()
                return true
            }
            cursor.close()
            return false
        }
    }

    companion object {
        private val TAG = FullTextSearchWorker::class.java.simpleName
        private const val TAG_FULL_TEXT_SEARCH = "full_text_search"
        private const val KEY_ACTION = "action"
        const val ACTION_INDEX_NOTE = "index_note"
        const val ACTION_UPDATE_ATTACHMENTS = "update_attachments"
        /**
         * These constants read TAG_FULL_TEXT_SEARCH and the action names, so they come after them.
         */
        private const val UNIQUE_INDEX_NOTE_PREFIX = "${TAG_FULL_TEXT_SEARCH}_${ACTION_INDEX_NOTE}_"
        private const val UNIQUE_UPDATE_ATTACHMENTS = "${TAG_FULL_TEXT_SEARCH}_${ACTION_UPDATE_ATTACHMENTS}"

        @JvmStatic
        fun enqueueIndexNote(context: Context, noteId: String) {
            // Each note gets its own unique name, so REPLACE affects only earlier work for the
            // same note, while different notes queue independently.
            val uniqueWorkName = UNIQUE_INDEX_NOTE_PREFIX + noteId
            val inputData = Data.Builder()
                .putString(KEY_ACTION, ACTION_INDEX_NOTE)
                .putString("noteId", noteId)
                .build()
            // Note indexing is expedited, but the attachment scan is not.
            enqueueUniqueWork(context, uniqueWorkName, inputData, true)
        }

        @JvmStatic
        fun enqueueUpdateAttachments(context: Context) {
            val inputData = Data.Builder()
                .putString(KEY_ACTION, ACTION_UPDATE_ATTACHMENTS)
                .build()
            enqueueUniqueWork(context, UNIQUE_UPDATE_ATTACHMENTS, inputData, false)
        }

        private fun enqueueUniqueWork(
            context: Context,
            uniqueWorkName: String,
            inputData: Data,
            isExpedite: Boolean
        ) {
            val builder = OneTimeWorkRequest.Builder(FullTextSearchWorker::class.java)
                .setInputData(inputData)
                .addTag(TAG_FULL_TEXT_SEARCH)
            if (isExpedite) {
                // When the expedited quota is used up, the request runs as normal work instead of
                // being dropped.
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            WorkManager.getInstance(context.applicationContext).run {
                builder.build().let {
                    // REPLACE cancels any pending or running work with the same name before
                    // enqueuing this request.
                    enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, it)
                }
            }
        }

        @JvmStatic
        fun cancelAll(context: Context) {
            // Both request kinds carry this tag, so this cancels indexing and attachment scans
            // alike.
            WorkManager.getInstance(context.applicationContext)
                .cancelAllWorkByTag(TAG_FULL_TEXT_SEARCH)
        }
    }
}
