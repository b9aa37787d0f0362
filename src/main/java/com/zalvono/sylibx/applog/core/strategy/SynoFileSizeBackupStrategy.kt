/*
 * Implements xlog's BackupStrategy2 with a size trigger and a backup name stamped with the time,
 * ignoring the index the printer passes in.
 */
package com.zalvono.sylibx.applog.core.strategy

import com.elvishew.xlog.printer.file.backup.BackupStrategy2
import java.io.File

/**
 * Backs a log file up once it grows past maxSize. The backup is named
 * "<file name><infix><current time in ms>", e.g. "2024-01-31.t.1706700000000", which
 * SyLogFileStrategy parses back for sorting and display. With maxBackupIndex 0
 * ([BackupStrategy2.NO_LIMIT]) no backup is ever dropped by the printer.
 */
class SynoFileSizeBackupStrategy(
    private val mInfix: String,
    private val mMaxSize: Long,
    private val mMaxBackupIndex: Int
) : BackupStrategy2 {

    /**
     * The comparison is strictly greater, so a file of exactly mMaxSize bytes is not backed up
     * yet.
     */
    override fun shouldBackup(file: File): Boolean = file.length() > mMaxSize

    override fun getMaxBackupIndex(): Int = mMaxBackupIndex

    /**
     * The index is not part of the name: the time stamp already tells backups apart.
     */
    override fun getBackupFileName(fileName: String, backupIndex: Int): String = newFileName(fileName)

    /**
     * Each call reads the clock again, so two names differ only when the calls fall in different
     * milliseconds.
     */
    fun newFileName(fileName: String): String = "$fileName$mInfix${System.currentTimeMillis()}"
}
