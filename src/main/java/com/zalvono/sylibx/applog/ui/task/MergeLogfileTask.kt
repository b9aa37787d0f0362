/*
 * A worker thread sorts the chosen logs and writes the info sections, then each file behind a name
 * header, into one output file, and reads its last lines back as a preview. Progress and the
 * result are posted to the main looper, and mCallbacks is read only when they are delivered, so
 * clearing it through stop silences every later call. stop is also checked between files and ends
 * the merge through an IOException.
 */
package com.zalvono.sylibx.applog.ui.task

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.core.strategy.SyLogFileStrategy
import com.zalvono.sylibx.applog.ui.SyLogUi
import com.zalvono.sylibx.applog.ui.data.InfoSection
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Merges the chosen log files, oldest first, into one text file in the app log's temp folder,
 * headed by the info sections, so it can be viewed and shared as one. Runs on its own thread;
 * progress and the result are delivered on the main thread until [stop] is called.
 */
class MergeLogfileTask(
    context: Context,
    fileNames: List<String>,
    infoSections: List<InfoSection>,
    callbacks: Callbacks,
) {
    interface Callbacks {
        /**
         * @param file the merged file, or null when merging failed
         * @param preViewLines the last lines of the merged file, at most [MAX_PREVIEW_LINES]
         */
        fun onFinished(file: File?, preViewLines: List<String>)

        /**
         * Called after each whole file, never in the middle of one.
         */
        fun onProgress(progress: ProgressInfo)
    }

    /**
     * @param currentSize bytes merged so far
     * @param currentFile how many files are merged so far
     */
    data class ProgressInfo(
        val currentSize: Long,
        val totalSize: Long,
        val currentFile: Int,
        val totalFiles: Int,
    ) {
        /** 0 to 100. */
        val percentage: Int
            get() = if (totalSize <= 0) 100 else (currentSize * 100 / totalSize).toInt()
    }

    /**
     * Only the application context is kept, because the worker thread may still run after the
     * screen that started it is gone.
     */
    private val mAppContext = context.applicationContext
    /**
     * Copies, so later changes to the caller's lists do not reach the running thread.
     */
    private val mFileNames = ArrayList(fileNames)
    private val mInfoSections = ArrayList(infoSections)
    /**
     * Volatile because stop writes it on one thread while the worker and the posted runnables read
     * it.
     */
    @Volatile
    private var mCallbacks: Callbacks? = callbacks
    private val mHandler = Handler(Looper.getMainLooper())

    fun execute() {
        // A daemon thread does not keep the JVM from exiting.
        thread(isDaemon = true, name = "Merge log files") {
            var merged: File? = null
            var preview: List<String> = emptyList()
            try {
                merged = merge()
                preview = readLastLines(merged)
            } catch (e: IOException) {
                SyLog.w("Can not merge log files", e)
            }
            // The results are copied into vals, so the posted lambda captures fixed values.
            val file = merged
            val lines = preview
            mHandler.post { mCallbacks?.onFinished(file, lines) }
        }
    }

    /** No callback is made after this. */
    fun stop() {
        mCallbacks = null
    }

    @Throws(IOException::class)
    private fun merge(): File {
        // This runs before the output file is created in the temp folder, so the clearing cannot
        // remove the new file.
        SyLogUi.clearTempFolders(mAppContext)
        // The stamp has a resolution of seconds and uses Locale.US for ASCII digits, giving names
        // of the form applog_yyyyMMdd_HHmmss.txt.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val out = File(SyLogUi.getTempFolder(mAppContext), "applog_$stamp.txt")

        // Names whose log file is missing or not a regular file are dropped without notice;
        // groupCrashBottom false with ascending order puts the oldest file first.
        val files = SyLogFileStrategy.sortFiles(
            mFileNames.map { SyLog.getLogFile(it) }.filter { it.isFile },
            groupCrashBottom = false,
            isAscending = true,
        )
        // The total is taken once, before writing, so the percentage is measured against the sizes
        // at the start.
        val totalSize = files.sumOf { it.length() }
        var currentSize = 0L

        // use closes the output even when a file fails or stop aborts the merge; the partial file
        // then stays in the temp folder.
        out.outputStream().buffered().use { output ->
            for (section in mInfoSections) {
                // Each section is written as "[title]", then one "title: value" line per item and
                // a blank line; toByteArray encodes as UTF-8.
                output.write("[${section.title}]\n".toByteArray())
                for (item in section.items) {
                    output.write("${item.title}: ${item.value}\n".toByteArray())
                }
                output.write("\n".toByteArray())
            }

            files.forEachIndexed { index, file ->
                if (mCallbacks == null) {
                    throw IOException("Merging stopped")
                }
                output.write("===== ${file.name} =====\n".toByteArray())
                file.inputStream().buffered().use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        currentSize += read
                    }
                }
                output.write("\n".toByteArray())
                // currentFile is index + 1: after the first of four files, the report reads 1 of
                // 4.
                val progress = ProgressInfo(currentSize, totalSize, index + 1, files.size)
                // The progress object is built here on the worker, and the callback is looked up
                // only when the main thread runs the post.
                mHandler.post { mCallbacks?.onProgress(progress) }
            }
        }
        return out
    }

    private fun readLastLines(file: File): List<String> {
        val lines = ArrayDeque<String>()
        file.bufferedReader().useLines { sequence ->
            sequence.forEach { line ->
                lines.addLast(line)
                if (lines.size > MAX_PREVIEW_LINES) {
                    lines.removeFirst()
                }
            }
        }
        return lines.toList()
    }

    companion object {
        const val MAX_PREVIEW_LINES = 3000
        private const val BUFFER_SIZE = 64 * 1024
    }
}
