/*
 * Wraps a log file with a checked flag so it can be selected in a list.
 */
package com.zalvono.sylibx.applog.ui.data

import java.io.File

data class LogFileItem(
        val file: File,
        var checked: Boolean
) {
    val filename = file.name
    /**
     * Name and size are read once at construction, so later changes on disk are not reflected.
     */
    val fileSize = file.length()

    companion object {
        fun fromList(files: List<File>): List<LogFileItem> {
            return files.map {
                LogFileItem(it, false)
            }
        }
    }

    fun isItemTheSame(that: LogFileItem): Boolean {
        return filename == that.filename
    }

    fun isContentTheSame(that: LogFileItem): Boolean {
        // Name alone identifies the item, while size and checked state also decide whether it must
        // be redrawn.
        return filename == that.filename && fileSize == that.fileSize && checked == that.checked
    }
}
