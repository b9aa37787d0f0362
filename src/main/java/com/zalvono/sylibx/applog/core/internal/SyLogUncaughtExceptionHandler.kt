/*
 * Handles a thread's uncaught exception in two steps. When SyLog.enabled is true, it first appends
 * a timestamped FATAL divider and the formatted stack trace to a crash file in the root directory.
 * That file is named from SyLogFileStrategy's current file name plus "-crash", and it is rotated
 * by the shared backup strategy before writing. It then hands the exception to the handler given
 * at construction. If that handler is null or is another instance of this class, it kills the
 * process instead.
 */
package com.zalvono.sylibx.applog.core.internal

import android.os.Process
import android.util.Log

import com.elvishew.xlog.flattener.PatternFlattener
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.core.strategy.SyLogFileStrategy
import com.zalvono.sylibx.applog.core.strategy.SynoFileSizeBackupStrategy

import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream

internal class SyLogUncaughtExceptionHandler(
    rootPath: String,
    private val mTag: String,
    private val originalHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    companion object {
        private const val TAG = "SyLogException"
        const val SUFFIX = "-crash"
        private const val EXIT_CODE = 10 // exit code for fatal exception caught
    }

    private val mRootPath: File
    private val mFlattener: PatternFlattener
    private val mThrowableFormatter: DefaultThrowableFormatter = DefaultThrowableFormatter()
    /**
     * Read once from SyLogFileStrategy at construction, so crash files rotate by the same size
     * rule as the regular logs.
     */
    private val backupStrategy: SynoFileSizeBackupStrategy = SyLogFileStrategy.backupStrategy

    init {
        mRootPath = File(rootPath)
        // Lays out the divider as date, level letter, tag and message.
        mFlattener = PatternFlattener("{d yyyy-MM-dd hh:mm:ss.SSS} {l}/{t}: {m}")
    }

    override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
        //print for exception
        if (SyLog.enabled) {
            //print stack trace if AppLog enabled
            try {
                // Opens in append mode with UTF-8 and no autoflush, so the explicit flush and
                // close are what put the text on disk. Any failure is only written to logcat, and
                // forwarding still happens.
                val printStream = PrintStream(FileOutputStream(getLogFile(), true), false, "UTF-8")
                printStream.print(getStartDivider(thread))
                printStream.print(mThrowableFormatter.format(throwable))
                printStream.flush()
                printStream.close()
            } catch (e: Throwable) {
                Log.e(TAG, "Throw on uncaught", e)
            }
        }

        //callback other handler to handle exception
        if (originalHandler != null && originalHandler !is SyLogUncaughtExceptionHandler) {
            // Substitutes non-null values because the delegated handler may not accept nulls.
            originalHandler.uncaughtException(thread ?: Thread.currentThread(), throwable ?: Exception("Nothing passed to uncaughtException"))
        } else {
            //no other handler: kill the process
            Process.killProcess(Process.myPid())
            System.exit(EXIT_CODE)
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
        }
    }

    private fun getStartDivider(thread: Thread?): CharSequence {
        return mFlattener.flatten(
            System.currentTimeMillis(),
            Log.ERROR,
            mTag,
            "------ FATAL : ${thread?.name} $thread ------\n"
        )
    }

    /**
     * Creates the directory tree on first use. It returns the unrotated path even after a rename,
     * so the stream then creates a fresh file there.
     */
    private fun getLogFile(): File {
        if (!mRootPath.exists()) {
            mRootPath.mkdirs()
        }
        return File(mRootPath, getFileName() + SUFFIX).apply {
            checkBackup(this)
        }
    }

    private fun checkBackup(file: File) {
        if (backupStrategy.shouldBackup(file)) {
            // The backup name is built from the base name, and the suffix is appended afterwards.
            // The result of renameTo is not checked, so a failed rename leaves the crash appended
            // to the existing file.
            file.renameTo(File(mRootPath, backupStrategy.newFileName(getFileName()) + SUFFIX))
        }
    }

    /**
     * Shares the regular log's current name, so the crash file sits beside it with "-crash" added.
     */
    private fun getFileName(): String = SyLogFileStrategy.currentFileName
}
