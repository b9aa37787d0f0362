/*
 * Tracks a data-layout version in private preferences and moves attachment data from a DSnote
 * folder under external storage into app-internal storage when the stored layout is older. The
 * startup check compares the stored version with CURRENT_VERSION and opens the migration screen if
 * a step is due. migrateData then runs the pending steps in order and commits the new version
 * after each success. App logging is forced on for the whole migration and restored afterwards.
 */
package com.zalvono.dsnote.migration.util

import android.content.Context

import com.zalvono.dsnote.migration.ui.DataMigrateActivity
import com.zalvono.dsnote.utils.NetUtils
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.synofile.SAFUtils
import com.zalvono.sylibx.synofile.SynoFile
import com.zalvono.sylibx.synofile.copyRecursivelySyno

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object DataMigrateHelper {
    private const val CURRENT_VERSION = 1

    private const val DATA_MIGRATE_PREF = "pref_data_migrate"
    private const val KEY_VERSION = "version"
    private const val KEY_LAST_APPLOG_STATUS = "last_applog_status"

    private val mMigrating = AtomicBoolean(false)

    /**
     * Application context kept from init. Only InfoV1.getDestRoot reads it, when no context is
     * passed, and reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context

    @JvmStatic
    fun init(context: Context) {
        mContext = context.applicationContext ?: context
    }

    /**
     * Check if data migration is needed and handle the UI flow for migration
     *
     * @param context Context to start activity if needed
     * @param mainEntry Whether this check is made from the main entry
     * @return true if migration is needed and was handled, false otherwise
     */
    @JvmStatic
    fun checkNeedDataMigration(context: Context, mainEntry: Boolean): Boolean {
        // The main entry gets the migrating intent and any other caller gets the getDialogAndExit
        // intent; true tells the caller the flow was handed off.
        return if (isNeedDataMigrate(context)) {
            context.startActivity(
                if (mainEntry) {
                    DataMigrateActivity.getMigratingIntent(context)
                } else {
                    DataMigrateActivity.getDialogAndExit(context)
                }
            )
            true
        } else {
            false
        }
    }

    @JvmStatic
    fun isNeedDataMigrate(context: Context): Boolean {
        // Without a stored NS hash the version is marked latest, so later checks never offer a
        // step either.
        if (NetUtils.getNSHash(context).isNullOrEmpty()) {
            setToLatest(context)
            return false
        }

        val current = getPrefs(context).getInt(KEY_VERSION, 0)

        // The first pending version whose condition holds is stored and reported. Example: stored
        // 0 with the external DSnote folder present gives version 0 and true; with the folder gone
        // the loop ends and the version becomes 1.
        for (i in current until CURRENT_VERSION) {
            if (needMigrateExtraCondition(i)) {
                updateVersion(context, i)
                return true
            }
        }

        setToLatest(context)
        return false
    }

    @JvmStatic
    fun setToLatest(context: Context) {
        updateVersion(context, CURRENT_VERSION)
    }

    /**
     * commit writes synchronously and apply asynchronously; migrateData passes sync so each
     * finished step is on disk before the next one starts.
     */
    private fun updateVersion(context: Context, newVer: Int, sync: Boolean = false) {
        with(getPrefs(context).edit()) {
            putInt(KEY_VERSION, newVer)
            if (sync) commit()
            else apply()
        }
    }

    private fun needMigrateExtraCondition(oldVer: Int): Boolean {
        return when (oldVer) {
            0 -> InfoV1.getSourceRoot().exists()
            else -> false
        }
    }

    /**
     * Remembers the previous logging state so restoreAppLog can put it back.
     */
    private fun turnOnAppLog(context: Context) {
        val isEnable = SyLog.enabled
        getPrefs(context).edit()
            .putBoolean(KEY_LAST_APPLOG_STATUS, isEnable)
            .apply()
        SyLog.enabled = true
    }

    private fun restoreAppLog(context: Context) {
        // A missing saved value reads as false; the key is removed so it does not carry over to a
        // later migration.
        SyLog.enabled = getPrefs(context).getBoolean(KEY_LAST_APPLOG_STATUS, false)
        getPrefs(context).edit()
            .remove(KEY_LAST_APPLOG_STATUS)
            .apply()
    }

    @JvmStatic
    @Synchronized
    fun migrateData(context: Context): Boolean {
        // Only one migration runs at a time; a second caller (a screen recreated meanwhile) waits
        // for it, then goes on from the version it reached.
        if (mMigrating.getAndSet(true)) {
            return false
        }

        turnOnAppLog(context)
        val current = getPrefs(context).getInt(KEY_VERSION, 0)

        for (i in current until CURRENT_VERSION) {
            val time = System.currentTimeMillis()
            val ret = when (i) {
                0 -> migrate_0_to_1(context)
                else -> true
            }
            val usedTime = System.currentTimeMillis() - time
            // A failed step leaves the stored version at i, so the next call retries that same
            // step. The flag and the logging state are reset before returning.
            if (!ret) {
                SyLog.e("[Migration] Failed from $i to ${i + 1} with $usedTime ms")
                mMigrating.set(false)
                restoreAppLog(context)
                return false
            }
            updateVersion(context, i + 1, true)
            SyLog.i("[Migration] Success from $i to ${i + 1} with $usedTime ms")
        }

        mMigrating.set(false)
        restoreAppLog(context)
        return true
    }

    private fun migrate_0_to_1(context: Context): Boolean {
        var result = false
        try {
            val dstRoot = InfoV1.getDestRoot(context)
            val srcRoot = InfoV1.getSourceRoot()
            if (!srcRoot.exists()) {
                return true
            }

            // Any existing destination is deleted first so the copy starts empty; if it cannot be
            // removed the step fails.
            if (dstRoot.exists() && !dstRoot.deleteRecursively()) {
                SyLog.w("[Migration] Can not delete dest folder")
                return false
            }

            var copyFailed = false
            // The handler logs the file, records the failure and returns SKIP so the remaining
            // files are still copied. The step succeeds only if the copy reports success and no
            // file failed.
            result = srcRoot.copyRecursivelySyno(dstRoot, true) { file, ex ->
                SyLog.w("[Migration] Copy file [$file] fail : ", ex)
                copyFailed = true
                OnErrorAction.SKIP
            } && !copyFailed
            if (result) {
                // The source is removed only after a complete copy, so a partial copy keeps the
                // original data.
                srcRoot.deleteRecursively()
            }
        } catch (t: Throwable) {
            SyLog.e("[Migration] Can not move external folder into internal folder", t)
        }

        return result
    }

    private fun getPrefs(context: Context) =
        context.getSharedPreferences(DATA_MIGRATE_PREF, Context.MODE_PRIVATE)

    //======================================================================================
    // Version warp here

    object InfoV1 {
        private const val DS_NOTE = "DSnote"
        private const val ATTACHES = "attaches"

        @JvmStatic
        fun getSourceRoot(): SynoFile {
            return SynoFile(File(SAFUtils.getExternalStorageRoot(), DS_NOTE))
        }

        @JvmStatic
        @JvmOverloads
        fun getDestRoot(context: Context? = null): SynoFile {
            val c = context ?: mContext
            // Destination is filesDir/attaches/DSnote, taken from mContext when no context is
            // given.
            return SynoFile(File(File(c.filesDir, ATTACHES), DS_NOTE))
        }
    }
}
