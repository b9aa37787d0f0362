/*
 * Copies a plain SharedPreferences file into an encrypted one and tracks per-key migration
 * versions in a private prefs file. Callers check isNeedMigrate, run migrateToCipherPrefs, then
 * record the reached version with updateCookieVersion. Migration encrypts each entry's string form
 * through KsHelper, replaces the target prefs' contents with the encoded results, and may delete
 * the source afterwards. Migrations run under a lock on the class object.
 */
package com.zalvono.sylibx.syhttp3.cookieStore

import android.content.Context
import android.content.SharedPreferences
import com.zalvono.sylib.security.KsHelper
import com.zalvono.sylib.security.data.KsCipherData
import java.io.File

object CookieMigrator {

    private fun getMigratePrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_COOKIE_MIGRATE_PREFS, Context.MODE_PRIVATE)
    }

    fun isNeedMigrate(context: Context, key: String, targetVersion: Int): Boolean {
        // A key never stored reads as version 0, so any positive target needs migration; stored 2
        // with target 3 gives true.
        val prefsVersion = getCookiePrefVersion(context, key, 0)
        return prefsVersion < targetVersion
    }

    fun updateCookieVersion(context: Context, key: String, newVersion: Int) {
        getMigratePrefs(context)
            .edit()
            .putInt(key, newVersion)
            .apply()
    }

    private fun getCookiePrefVersion(context: Context, typeKey: String, defaultVersion: Int): Int {
        return getMigratePrefs(context).getInt(typeKey, defaultVersion)
    }

    /**
     * Encrypts every value of the plain SharedPreferences into the cipher SharedPreferences.
     *
     * @return Returns true if the plain SharedPreferences does not exist, or if it was deleted after the migration.
     */
    fun migrateToCipherPrefs(context: Context, plainPrefName: String, cipherPrefsName: String, shouldDeletePlainPrefs: Boolean): Boolean {
        // Source and target with the same name (ignoring case) are never deleted, since deleting
        // would remove the freshly written data.
        val shouldRemoveOri = if (plainPrefName.equals(cipherPrefsName, true)) {
            false
        } else {
            shouldDeletePlainPrefs
        }

        // Fast path that skips taking the lock when there is nothing to migrate.
        if (!hasPrefsFile(context, plainPrefName)) {
            return true
        }

        synchronized(CookieMigrator::class.java) {
            // Checked again under the lock because another thread may have migrated and deleted
            // the file meanwhile.
            if (!hasPrefsFile(context, plainPrefName)) {
                return true
            }

            val ksHelper = KsHelper.get(context)
            val oriPrefs = context.getSharedPreferences(plainPrefName, Context.MODE_PRIVATE)
            val dataMap = mutableMapOf<String, String>()
            var allEncrypted = true
            for (entry in oriPrefs.all.entries) {
                try {
                    val key = entry.key
                    // Every value type becomes text, so an Int 5 is stored as "5" and its type is
                    // lost.
                    val plainValue = entry.value.toString()
                    val ksCipherData: KsCipherData = ksHelper?.encrypt(plainValue)
                        ?: throw IllegalStateException("No cipher data")
                    dataMap[key] = ksCipherData.encoded
                } catch (e: Exception) {
                    // A failed entry is left out of the cipher prefs and blocks deletion of the
                    // source.
                    allEncrypted = false
                }
            }

            context.getSharedPreferences(cipherPrefsName, Context.MODE_PRIVATE)
                .edit()
                .run {
                    // Clearing first drops stale entries from an earlier migration.
                    clear()
                    dataMap.forEach { entry ->
                        putString(entry.key, entry.value)
                    }
                    apply()
                }

            // Returns false when deletion is not requested or fails, or when any entry was not
            // encrypted (the plain prefs are then kept), even though the copy was written.
            return shouldRemoveOri && allEncrypted && deletePrefsFile(context, plainPrefName)
        }
    }

    private fun hasPrefsFile(context: Context, prefsName: String): Boolean {
        // The file path is derived by hand from the parent of filesDir.
        val sharedPrefsDir = File(context.filesDir.parent, "shared_prefs");
        val prefsFile = File(sharedPrefsDir, "$prefsName.xml")
        return prefsFile.isFile
    }

    @Synchronized
    fun deletePrefsFile(context: Context, prefsName: String): Boolean {
        // Clearing with a synchronous commit empties any cached instance before the file is
        // removed.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()

        return context.deleteSharedPreferences(prefsName)
    }

    private const val PREFS_COOKIE_MIGRATE_PREFS = "sylibCookieMigrate"
}
