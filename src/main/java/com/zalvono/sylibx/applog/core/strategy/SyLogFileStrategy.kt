/*
 * Decides how log files are named, split into backups, sorted and labelled for display. Each file
 * name is parsed into a LogFileInfo (base name, crash flag, and the number after the ".t." infix),
 * and ordering comes from that. sortFiles can then move crash files after all others. Display
 * names use the parsed number as a time when there is one, else the file's last-modified time.
 */
package com.zalvono.sylibx.applog.core.strategy

import java.io.File
import java.text.SimpleDateFormat

object SyLogFileStrategy {
    const val MAX_TOTAL_LOG_SIZE = 100 * 1024 * 1024L
    /**
     * Per-file size limit of 10 MiB (10,485,760 bytes), handed to backupStrategy.
     */
    private const val MAX_SINGLE_LOG_SIZE = 10 * 1024 * 1024L

    /**
     * Separates a base name from its numeric part, e.g. "app.log.t.1700" parses to name "app.log"
     * and timestamp 1700.
     */
    private const val BACKUP_FILE_NAME_INFIX = ".t."
    const val LOG_FOLDER_NAME = "sylogs"

    val backupStrategy: SynoFileSizeBackupStrategy =
        SynoFileSizeBackupStrategy(BACKUP_FILE_NAME_INFIX, MAX_SINGLE_LOG_SIZE, 0)

    /**
     * Evaluated again on every read, so it follows the current clock.
     */
    val currentFileName: String
        get() = fileNameGenerator.generateFileName(Int.MIN_VALUE, System.currentTimeMillis())

    /**
     * A descending order is made by multiplying the ascending result by -1.
     */
    fun getLogFileComparator(isAscending: Boolean): Comparator<File> =
        Comparator { f1, f2 ->
            // Reverse the result if the order is descending
            val reverse = if (isAscending) 1 else -1
            LogFileInfo(f1).compareTo(LogFileInfo(f2)) * reverse
        }

    /**
     * sortedWith is stable, so splitting the sorted list keeps each group in comparator order.
     */
    fun sortFiles(files: List<File>, groupCrashBottom: Boolean, isAscending: Boolean): List<File> {
        val sortedFiles = files.sortedWith(getLogFileComparator(isAscending))
        if (!groupCrashBottom) return sortedFiles
        // group crash logs to bottom sorted by date
        val logFiles = mutableListOf<File>()
        val crashFiles = mutableListOf<File>()
        for (file in sortedFiles) {
            if (LogFileInfo(file).isCrash) {
                crashFiles.add(file)
            } else {
                logFiles.add(file)
            }
        }
        return logFiles.apply { addAll(crashFiles) }
    }

    private val displayFileNameDateFormatter: SimpleDateFormat by lazy {
        createDisplayFileNameDateFormatter()
    }

    fun getFileDisplayName(file: File): String {
        val info = LogFileInfo(file)
        val crashSuffix = if (info.isCrash) "-crash" else ""
        // Long.MAX_VALUE marks a missing or unparseable number, so those files fall back to
        // lastModified().
        val dateStr = if (info.hasIndex && info.timestamp != Long.MAX_VALUE) {
            displayFileNameDateFormatter.format(info.timestamp)
        } else {
            displayFileNameDateFormatter.format(file.lastModified())
        }
        return "$dateStr$crashSuffix"
    }

    val fileNameDateFormatter: SimpleDateFormat by lazy {
        createFileNameDateFormatter()
    }

    val fileNameGenerator: SynoDateFileNameGenerator by lazy {
        createFileNameGenerator()
    }

    /**
     * Compares by base name, then puts crash files first, then orders by the number, with
     * unnumbered files last: "app.t.5" < "app.t.9" < "app".
     */
    private class LogFileInfo(file: File) : Comparable<LogFileInfo> {
        val name: String
        val hasIndex: Boolean
        val isCrash: Boolean
        val timestamp: Long

        init {
            val fileName = file.name
            hasIndex = fileName.contains(BACKUP_FILE_NAME_INFIX)
            isCrash = fileName.contains("-crash")
            // "-crash" is removed before splitting so crash and normal variants share one base
            // name.
            val removedCrashStr = fileName.replace("-crash", "")
            if (!hasIndex) {
                name = removedCrashStr
                timestamp = Long.MAX_VALUE
            } else {
                val parts = removedCrashStr.split(BACKUP_FILE_NAME_INFIX)
                // split always returns at least one element, so parts[0] exists; only parts[1] is
                // read, so "a.t.1.t.2" gives 1.
                name = kotlin.runCatching { parts[0] }.getOrDefault(removedCrashStr)
                timestamp = kotlin.runCatching {
                    // A non-numeric or missing part, as in "a.t.x", falls back to Long.MAX_VALUE.
                    parts[1].toLong()
                }.getOrDefault(Long.MAX_VALUE)
            }
        }

        override fun compareTo(other: LogFileInfo): Int {
            return if (name != other.name) {
                name.compareTo(other.name)
            } else {
                if (isCrash != other.isCrash) {
                    if (isCrash) {
                        -1
                    } else {
                        1
                    }
                } else {
                    timestamp.compareTo(other.timestamp)
                }
            }
        }
    }
}
