package com.zalvono.sylibx.applog.ui.task

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.ui.SyLogUi
import com.zalvono.sylibx.applog.ui.data.InfoSection
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Merges the given log files, in the given order, into one text file in the app log temp folder,
 * headed by the info sections. Runs on its own thread; progress and the result are posted to the
 * main thread. The result carries the merged file (null if merging failed) and its first
 * [MAX_PREVIEW_LINES] lines for display.
 */
class MergeLogfileTask(
    context: Context,
    fileNames: List<String>,
    infoSections: List<InfoSection>,
    callbacks: Callbacks,
) {
    interface Callbacks {
        fun onProgress(progress: ProgressInfo)
        fun onFinished(file: File?, preViewLines: List<String>)
    }

    data class ProgressInfo(
        val currentSize: Long,
        val totalSize: Long,
        val currentFile: Int,
        val totalFiles: Int,
    ) {
        val percentage: Int
            get() = if (totalSize <= 0) 100 else (currentSize * 100 / totalSize).toInt()
    }

    private val mAppContext = context.applicationContext
    private val mFileNames = ArrayList(fileNames)
    private val mInfoSections = ArrayList(infoSections)
    private var mCallbacks: Callbacks? = callbacks
    private val mMainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var mStopped = false
    private var mThread: Thread? = null

    fun execute() {
        if (mThread != null) return
        mThread = thread(start = true, isDaemon = true, name = "Merge log files task") {
            doMerge()
        }
    }

    /**
     * No callback is made after this; a merge in progress ends at its next line and its file is
     * deleted.
     */
    fun stop() {
        mStopped = true
        mCallbacks = null
    }

    private fun doMerge() {
        val files = mFileNames.map { SyLog.getLogFile(it) }
        val totalSize = files.sumOf { it.length() }
        val preview = ArrayList<String>()
        var output: File? = null
        try {
            SyLogUi.clearTempFolders(mAppContext)
            val outFile = File(SyLogUi.getTempFolder(mAppContext), createFileName())
            output = outFile
            var currentSize = 0L
            var lastPercentage = -1
            outFile.bufferedWriter().use { writer ->
                fun writeLine(line: String) {
                    writer.write(line)
                    writer.newLine()
                    if (preview.size < MAX_PREVIEW_LINES) preview.add(line)
                }

                for (section in mInfoSections) {
                    if (!section.hasItem) continue
                    writeLine("[${section.title}]")
                    for (item in section.items) {
                        writeLine("${item.title}: ${item.value}")
                    }
                    writeLine("")
                }

                files.forEachIndexed { index, file ->
                    if (mStopped) return@use
                    postProgress(ProgressInfo(currentSize, totalSize, index + 1, files.size))
                    writeLine("===== ${file.name} =====")
                    if (file.isFile) {
                        file.bufferedReader().useLines { lines ->
                            for (line in lines) {
                                if (mStopped) break
                                writeLine(line)
                                currentSize += line.toByteArray().size + 1
                                val progress = ProgressInfo(currentSize, totalSize, index + 1, files.size)
                                if (progress.percentage != lastPercentage) {
                                    lastPercentage = progress.percentage
                                    postProgress(progress)
                                }
                            }
                        }
                    }
                    writeLine("")
                }
            }
            if (mStopped) {
                outFile.delete()
                return
            }
            postProgress(ProgressInfo(totalSize, totalSize, files.size, files.size))
        } catch (e: IOException) {
            output?.delete()
            output = null
        }
        val result = output
        mMainHandler.post { mCallbacks?.onFinished(result, preview) }
    }

    private fun postProgress(progress: ProgressInfo) {
        mMainHandler.post { mCallbacks?.onProgress(progress) }
    }

    private fun createFileName(): String =
        "applog_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".txt"

    companion object {
        private const val MAX_PREVIEW_LINES = 10000
    }
}
