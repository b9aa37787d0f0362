/*
 * Decorates any xlog Printer: SyLog.enabled is read again for every line, and while it is on,
 * level, tag and message reach the wrapped printer unchanged.
 */
package com.zalvono.sylibx.applog.core.printer

import com.elvishew.xlog.printer.Printer
import com.zalvono.sylibx.applog.core.SyLog

/**
 * Passes each line to the wrapped printer only while the app log is enabled, so switching the
 * app log off in its settings stops the output without rebuilding any logger.
 */
class SyEnableAwarePrinter(private val mPrinter: Printer) : Printer {
    override fun println(logLevel: Int, tag: String?, msg: String?) {
        if (SyLog.enabled) {
            mPrinter.println(logLevel, tag, msg)
        }
    }
}
