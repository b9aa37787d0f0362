/*
 * Renders a thread as "Thread/" followed by its name, or "Thread/Unknown" when the thread is null.
 */
package com.zalvono.sylibx.applog.core.formatter

import com.elvishew.xlog.formatter.thread.ThreadFormatter

internal class SyThreadFormatter : ThreadFormatter {
    override fun format(data: Thread?): String {
        return "Thread/" + (data?.name ?: "Unknown")
    }
}
