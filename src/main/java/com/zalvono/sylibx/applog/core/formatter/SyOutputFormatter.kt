/*
 * Joins up to three border segments into one log string. The segment at index 0 comes first,
 * followed by a space. The segment at index 2 comes next. The segment at index 1 goes last, on a
 * new line. Segments past index 2 are ignored, and a missing segment adds nothing.
 */
package com.zalvono.sylibx.applog.core.formatter

import com.elvishew.xlog.formatter.border.BorderFormatter
import com.elvishew.xlog.internal.SystemCompat

/**
 * Output: thread info + message, with the stack trace on the next line.
 */
class SyOutputFormatter : BorderFormatter {
    override fun format(segments: Array<String>): String {
        var threadInfo: String? = null
        var content: String? = null
        var stackTrace: String? = null

        for (i in segments.indices) {
            when (i) {
                INDEX_THREAD -> threadInfo = segments[i]
                INDEX_STACKTRACE -> stackTrace = segments[i]
                INDEX_MESSAGE -> content = segments[i]
            }
            // Stops after index 2. With segments ["t","a","b","c"], the result is "t b" plus the
            // line separator plus "a", and "c" is dropped.
            if (i >= INDEX_MESSAGE) {
                break
            }
        }

        val formattedThreadInfo = if (threadInfo == null) "" else "$threadInfo "
        val formattedStackTrace = content ?: ""
        val formattedMessage = if (stackTrace == null) "" else SystemCompat.lineSeparator + stackTrace

        return formattedThreadInfo + formattedStackTrace + formattedMessage
    }

    companion object {
        private const val INDEX_THREAD = 0
        private const val INDEX_STACKTRACE = 1 // Stack Trace
        private const val INDEX_MESSAGE = 2
    }
}
