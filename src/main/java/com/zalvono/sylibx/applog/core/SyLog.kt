/*
 * Wraps the xlog library in a process-wide logger that sends each message to a logcat printer and
 * to a file printer writing into a sylogs folder under the app data directory. init stores the
 * application context, builds the logging configuration, creates the folder, builds the shared
 * logger and installs an uncaught-exception handler. The folder path, the preferences and the file
 * printer are lazy and all read that stored context, so they can only be used after init. The
 * v/d/i/w/e, log, json and xml calls forward to the shared logger and are silently dropped until
 * init has run. Cleanup and deletion run on daemon threads whose handles are kept in fields so
 * that overlapping runs are skipped.
 */
package com.zalvono.sylibx.applog.core

import android.content.Context
import android.util.Log
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.PatternFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.NeverCleanStrategy
import com.zalvono.sylibx.applog.core.interfaces.LogConfigFunction
import com.zalvono.sylibx.applog.core.internal.SyLogPrefs
import com.zalvono.sylibx.applog.core.internal.SyLogUncaughtExceptionHandler
import com.zalvono.sylibx.applog.core.internal.doDelete
import com.zalvono.sylibx.applog.core.internal.getAppDataDirPath
import com.zalvono.sylibx.applog.core.printer.SyEnableAwarePrinter
import com.zalvono.sylibx.applog.core.strategy.SyLogFileStrategy
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.thread
import kotlin.concurrent.write
import kotlin.jvm.JvmStatic

object SyLog {

    private const val TAG = "SyLog"
    private const val DEBUG = false

    private val mLock = ReentrantReadWriteLock()

    /**
     * Passed to xlog as the stack trace origin, so frames from inside this package are left out of
     * printed call stacks.
     */
    val STACK_TRACE_ORIGIN by lazy {
        SyLog::class.java.name.let {
            // Keeps the package prefix including the trailing dot, e.g.
            // "com.zalvono.sylibx.applog.core.". The stack trace uses it as its origin.
            it.substring(0, it.lastIndexOf('.') + 1)
        }
    }

    /**
     * Built on first access from the stored context. Reading preference or enabled before init
     * fails because mAppContext is unset, and the lazy initializer runs again on the next access.
     */
    private val mPrefs: SyLogPrefs by lazy {
        SyLogPrefs(context = checkNotNull(mAppContext))
    }

    internal lateinit var mAppContext: Context
    /**
     * Example: a base directory of /base gives /base/sylogs, and /base/ gives the same path, so
     * the separator is never doubled.
     */
    internal val mLogRoot: String by lazy {
        val baseDir = checkNotNull(mAppContext).getAppDataDirPath()
        if (baseDir.endsWith(File.separator)) {
            "${baseDir}sylogs"
        } else {
            "$baseDir${File.separator}sylogs"
        }
    }

    val preference: SyLogPrefs
        get() = mPrefs

    /**
     * Read and written through mPrefs, so using it before init fails the same way preference does.
     */
    @JvmStatic
    var enabled: Boolean
        get() = mPrefs.enabled
        set(value) { mPrefs.enabled = value }

    /**
     * Null until init finishes. Every logging method below calls it with ?., so calls made before
     * init are dropped.
     */
    private var mLogger: Logger? = null

    private var mConfig: LogConfiguration? = null
    private val mDefaultConfig by lazy {
        LogConfiguration.Builder().build()
    }

    /**
     * Created eagerly because it needs no context, unlike the file printer.
     */
    val defaultAndroidPrinter: SyEnableAwarePrinter = SyEnableAwarePrinter(AndroidPrinter())

    private var mClearTaskThread: Thread? = null
    internal var mDeleteTaskThread: Thread? = null

    /**
     * Lazy because mLogRoot needs the stored context. Each line is written as a date with
     * milliseconds, then the level, the tag and the message.
     */
    val defaultFilePrinter: SyEnableAwarePrinter by lazy {
        val builder = FilePrinter.Builder(mLogRoot)
            .fileNameGenerator(SyLogFileStrategy.fileNameGenerator)
            .backupStrategy(SyLogFileStrategy.backupStrategy)
            // Disable clean strategy, old logs are never cleaned by the printer
            .cleanStrategy(NeverCleanStrategy())
            .flattener(PatternFlattener("{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}"))
        SyEnableAwarePrinter(builder.build())
    }

    @JvmStatic
    @Throws(IllegalStateException::class)
    fun initWithConfig(context: Context, tag: String, config: LogConfiguration) {
        // Returns before storing config, so a later call never replaces the configuration of a
        // logger that already exists.
        if (this::mAppContext.isInitialized) {
            Log.w(TAG, "SyLog is already initialized. Skip.")
            return
        }
        mConfig = config
        init(context, tag)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(IllegalStateException::class)
    fun init(context: Context, tag: String, thread: Boolean = true,
             callStackLevel: Int = 0) {
        // The outer check avoids taking the lock on repeat calls. The inner check makes a caller
        // that waited for the lock skip, and it skips without the warning. The context is stored
        // before initLogger because the lazy log folder and the file printer read it. A null
        // application context throws IllegalStateException.
        context.applicationContext?.let {
            if (!this::mAppContext.isInitialized) {
                synchronized(SyLog::class) {
                    if (!this::mAppContext.isInitialized) {
                        mAppContext = it
                        initLogger(tag, thread, callStackLevel)
                        setupExceptionHandler(tag)
                    }
                }
            } else {
                Log.w(TAG, "SyLog is already initialized. Skip.")
            }
        } ?: throw IllegalStateException("Can not get application context, maybe called too early?")
    }

    /**
     * Level Int.MIN_VALUE lets every level through unless the block sets another. The block runs
     * first, so when customPrinters is false the default printers set afterwards replace any
     * printers the block chose. Settings the block leaves unset come from the configuration given
     * to XLog.init.
     */
    fun fork(
        customPrinters: Boolean = false,
        block: Logger.Builder.() -> Unit
    ): Logger = XLog.logLevel(Int.MIN_VALUE).apply { block(); }.apply {
        if (customPrinters) {
            // do nothing
        } else {
            printers(defaultAndroidPrinter, defaultFilePrinter)
        }
    }.build()

    /**
     * Java-friendly form that runs the callback on the builder through the lambda overload above.
     */
    @JvmStatic
    @JvmOverloads
    fun fork(customPrinters: Boolean = false, block: LogConfigFunction): Logger =
        fork(customPrinters = customPrinters) { block.onConfigLogger(this) }

    @JvmStatic
    @get:JvmName("getCurrentFileName")
    val currentFileName: String
        get() = SyLogFileStrategy.currentFileName

    /**
     * The default budget is 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    @JvmStatic
    @JvmOverloads
    fun cleanUpLogFiles(maxSizeBytes: Long = (100 * 1024 * 1024)) {
        // This read lock only guards the check. Two callers can both see null and each create a
        // thread before the assignment below.
        mLock.read {
            if (mClearTaskThread != null) {
                devLog("Another clear task is already running, skip")
                return
            }
        }

        // The thread is created unstarted and stored before start(), so the field is set before
        // the task can run and reset it in its finally block. Starting it first could let a fast
        // task clear the field and then have it overwritten with a finished thread.
        thread(
            start = false,
            isDaemon = true,
            name = "Clear log task",
        ) {
            doClearLogTask(maxSizeBytes)
        }.also { mClearTaskThread = it }.start()
    }

    @JvmStatic
    fun deleteAllLogFiles() {
        if (mDeleteTaskThread != null) {
            devLog("Another delete task is already running, skip")
            return
        }

        // Uses the same unstarted-then-stored order as cleanUpLogFiles. Errors while deleting are
        // swallowed, and the finally block clears the field so later calls can run again.
        thread(
            start = false,
            isDaemon = true,
            name = "Delete All Logs task"
        ) {
            try {
                val targetDir = File(mLogRoot)
                // listFiles returns null when the folder is missing, in which case nothing is
                // deleted.
                targetDir.listFiles()?.let { files ->
                    files.forEach { file ->
                        file.doDelete()
                    }
                }
            } catch (e: Exception) {
                // Ignored
            } finally {
                mDeleteTaskThread = null
            }
        }.also { mDeleteTaskThread = it }.start()
    }

    /**
     * Returns an empty list when the folder is missing or cannot be listed; the order is whatever
     * File.listFiles gives.
     */
    fun listLogFiles(): List<File> {
        return File(mLogRoot).listFiles()?.toList() ?: emptyList()
    }

    /**
     * Only builds the path; the file may not exist.
     */
    fun getLogFile(fileName: String): File = File(mLogRoot, fileName)

    private fun initLogger(tag: String, thread: Boolean, callStackLevel: Int) {

        // Starts from the config stored by initWithConfig if there is one, otherwise from the
        // default. The tag always overrides. The thread and stack-trace options apply only without
        // a custom config: for example, init(ctx, tag, false, 3) drops thread info and prints
        // three caller frames.
        val builder = LogConfiguration.Builder(mConfig ?: mDefaultConfig).apply {
            tag(tag)
            if (mConfig == null) {
                if (!thread) {
                    disableThreadInfo()
                }
                if (callStackLevel > 0) {
                    enableStackTrace(STACK_TRACE_ORIGIN, callStackLevel)
                }
            }
        }

        // From here on mConfig holds the default configuration, not the one passed to
        // initWithConfig.
        mConfig = mDefaultConfig

        // Make sure log folder exists
        val targetDir = File(mLogRoot)
        // The folder is created before any file is printed.
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        // The global XLog setup gets only the logcat printer, so direct XLog calls skip the files,
        // while mLogger writes to both printers.
        XLog.init(
            builder.build(),
            defaultAndroidPrinter)
        mLogger = XLog.tag(tag)
            .printers(defaultAndroidPrinter, defaultFilePrinter)
            .build()

        devLog("SyLog initialized")
    }

    private fun doClearLogTask(maxSizeBytes: Long) {
        devLog("Clear task is running")
        try {
            // Read once so that the file currently being written is kept even when the budget is
            // exceeded.
            val thisFileName = currentFileName
            val targetDir = File(mLogRoot)
            targetDir.listFiles()?.let {
                if (it.size > 1) {
                    // Newest first, so the size budget is spent on recent files and the oldest
                    // ones are deleted.
                    it.sortByDescending { file ->  file.lastModified() }
                }

                // Deleted files still count toward the total, so once it passes the budget every
                // older file goes too. Example with a budget of 100 and sizes 60, 30, 20, 50 from
                // newest: the totals are 60, 90, 110, 160, so the last two are deleted unless one
                // of them is the current file.
                var accumulated = 0L
                for (file in it) {
                    accumulated += file.length()
                    if (file.name != thisFileName && accumulated > maxSizeBytes) {
                        file.doDelete()
                        devLog("Delete log file: $file")
                    }
                }
            }
        } finally {
            // Runs even if listing or deleting throws, so a failed run does not block later
            // cleanups.
            mLock.write {
                mClearTaskThread = null
            }
            devLog("Clear task finished")
        }
    }

    private fun setupExceptionHandler(tag: String) {
        // Skips when a SyLogUncaughtExceptionHandler is already installed, so it never wraps
        // itself. Otherwise the previous handler is passed to the new one.
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Already set
        if (oldHandler is SyLogUncaughtExceptionHandler) {
            return
        }
        Thread.setDefaultUncaughtExceptionHandler(
            SyLogUncaughtExceptionHandler(
                mLogRoot,
                tag,
                oldHandler
            )
        )
    }

    private fun devLog(msg: String) {
        // DEBUG is a compile-time false, so these messages are not printed.
        if (DEBUG) {
            Log.d(TAG, msg)
        }
    }

    /**
     * This and every method below forward unchanged to mLogger, so they do nothing before init.
     */
    @JvmStatic
    fun v(obj: Any?) {
        mLogger?.v(obj)
    }
    @JvmStatic
    fun v(array: Array<Any?>?) {
        mLogger?.v(array)
    }
    @JvmStatic
    fun v(format: String?, vararg args: Any?) {
        // The spread operator passes args to xlog as separate arguments rather than as one array.
        mLogger?.v(format, *args)
    }
    @JvmStatic
    fun v(msg: String?) {
        mLogger?.v(msg)
    }
    @JvmStatic
    fun v(msg: String?, throwable: Throwable?) {
        mLogger?.v(msg, throwable)
    }

    @JvmStatic
    fun d(obj: Any?) {
        mLogger?.d(obj)
    }
    @JvmStatic
    fun d(array: Array<Any?>?) {
        mLogger?.d(array)
    }
    @JvmStatic
    fun d(format: String?, vararg args: Any?) {
        mLogger?.d(format, *args)
    }
    @JvmStatic
    fun d(msg: String?) {
        mLogger?.d(msg)
    }
    @JvmStatic
    fun d(msg: String?, throwable: Throwable?) {
        mLogger?.d(msg, throwable)
    }

    @JvmStatic
    fun i(obj: Any?) {
        mLogger?.i(obj)
    }
    @JvmStatic
    fun i(array: Array<Any?>?) {
        mLogger?.i(array)
    }
    @JvmStatic
    fun i(format: String?, vararg args: Any?) {
        mLogger?.i(format, *args)
    }
    @JvmStatic
    fun i(msg: String?) {
        mLogger?.i(msg)
    }
    @JvmStatic
    fun i(msg: String?, throwable: Throwable?) {
        mLogger?.i(msg, throwable)
    }

    @JvmStatic
    fun w(obj: Any?) {
        mLogger?.w(obj)
    }
    @JvmStatic
    fun w(array: Array<Any?>?) {
        mLogger?.w(array)
    }
    @JvmStatic
    fun w(format: String?, vararg args: Any?) {
        mLogger?.w(format, *args)
    }
    @JvmStatic
    fun w(msg: String?) {
        mLogger?.w(msg)
    }
    @JvmStatic
    fun w(msg: String?, throwable: Throwable?) {
        mLogger?.w(msg, throwable)
    }

    @JvmStatic
    fun e(obj: Any?) {
        mLogger?.e(obj)
    }
    @JvmStatic
    fun e(array: Array<Any?>?) {
        mLogger?.e(array)
    }
    @JvmStatic
    fun e(format: String?, vararg args: Any?) {
        mLogger?.e(format, *args)
    }
    @JvmStatic
    fun e(msg: String?) {
        mLogger?.e(msg)
    }
    @JvmStatic
    fun e(msg: String?, throwable: Throwable?) {
        mLogger?.e(msg, throwable)
    }

    /**
     * logLevel is an xlog level value and is passed on together with the message.
     */
    @JvmStatic
    fun log(logLevel: Int, obj: Any?) {
        mLogger?.log(logLevel, obj)
    }
    @JvmStatic
    fun log(logLevel: Int, array: Array<Any?>?) {
        mLogger?.log(logLevel, array)
    }
    @JvmStatic
    fun log(logLevel: Int, format: String?, vararg args: Any?) {
        mLogger?.log(logLevel, format, *args)
    }
    @JvmStatic
    fun log(logLevel: Int, msg: String?) {
        mLogger?.log(logLevel, msg)
    }
    @JvmStatic
    fun log(logLevel: Int, msg: String?, throwable: Throwable?) {
        mLogger?.log(logLevel, msg, throwable)
    }

    /**
     * xlog formats the string as JSON, or as XML below, before printing it.
     */
    @JvmStatic
    fun json(msg: String?) {
        mLogger?.json(msg)
    }
    @JvmStatic
    fun xml(msg: String?) {
        mLogger?.xml(msg)
    }

}
