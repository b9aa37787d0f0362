/*
 * Turns each line's timestamp into an xlog file name through a shared SimpleDateFormat, and also
 * creates the formatters. The formatter comes from SyLogFileStrategy, so every generator made by
 * createFileNameGenerator locks the same instance.
 */
package com.zalvono.sylibx.applog.core.strategy

import com.elvishew.xlog.printer.file.naming.FileNameGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Names log files by the day of the log line, e.g. "2024-01-31", so each day is written to its
 * own file. The log level is not part of the name.
 */
class SynoDateFileNameGenerator(private val mDateFormat: SimpleDateFormat) : FileNameGenerator {

    /**
     * Returning true makes the file printer ask for a name for every line, so writing moves to a
     * new file once the formatted day changes.
     */
    override fun isFileNameChangeable(): Boolean = true

    override fun generateFileName(logLevel: Int, timestamp: Long): String {
        // SimpleDateFormat is not thread safe, and the printer and the crash handler share it.
        synchronized(mDateFormat) {
            return mDateFormat.format(Date(timestamp))
        }
    }
}

/**
 * Locale.US keeps the digits ASCII whatever the device language, and the year-first pattern makes
 * the names sort by date as plain strings. The default time zone decides where a day ends.
 */
internal fun createFileNameDateFormatter(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.US)

internal fun createDisplayFileNameDateFormatter(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

internal fun createFileNameGenerator(): SynoDateFileNameGenerator =
    SynoDateFileNameGenerator(SyLogFileStrategy.fileNameDateFormatter)
