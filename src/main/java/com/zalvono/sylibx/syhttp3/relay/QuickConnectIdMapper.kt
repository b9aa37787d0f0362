/*
 * Keeps an in-memory map from host to QuickConnect ID, mirrored in a private shared preferences
 * file keyed by host. Every public call first runs loadFromPrefs, which fills the map only once
 * since isLoaded is never reset. Lookups then read the map under the read lock. Changes update the
 * map under the write lock, then write to preferences, either one key or a full rewrite through
 * saveToPrefs. Host and ID are both lower-cased on the way in, so matching ignores case.
 */
package com.zalvono.sylibx.syhttp3.relay

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.syhttp3.logger.SyHttpLog
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Maps lower-cased hosts to lower-cased QuickConnect IDs, persisted in shared preferences.
 */
internal object QuickConnectIdMapper {

    private const val TAG = "QuickConnectIdMapper"
    private const val PREFS_MAPPING_NAME = "qcid_url_mapping"

    var showDebugLog: Boolean = false

    private val prefs: SharedPreferences by lazy {
        SynoContextProvider.get().getSharedPreferences(PREFS_MAPPING_NAME, Context.MODE_PRIVATE)
    }
    private val lock = ReentrantReadWriteLock()
    private val qcIdUrlMapping = HashMap<String, String>()
    private var isLoaded = false

    private fun loadFromPrefs() {
        // This is the fast path under the shared lock. The check is repeated under the write lock
        // because another thread may have loaded the map in between.
        lock.read {
            if (isLoaded) {
                return
            }
        }
        lock.write {
            if (isLoaded) {
                return
            }
            isLoaded = true

            // Entries whose value is not a String are skipped.
            prefs.all.entries.forEach { (url, qcid) ->
                if (qcid is String) {
                    qcIdUrlMapping[url.lowercase()] = qcid.lowercase()
                }
            }
        }
    }

    private fun saveToPrefs() {
        // Clears the file and writes back the whole map. Callers already hold the write lock, and
        // a ReentrantReadWriteLock lets the write holder also take the read lock.
        lock.read {
            prefs.edit {
                clear()
                qcIdUrlMapping.forEach { (url, qcid) ->
                    putString(url, qcid)
                }
            }
        }
    }

    fun setMapping(baseUrl: HttpUrl?, qcId: String) {
        // ensure data loaded
        loadFromPrefs()

        if (baseUrl == null) {
            return
        }

        val qcidLowercase = qcId.lowercase()
        // Only the host is the key, so URLs that differ only in scheme, port or path share one
        // mapping.
        val urlLowercase = baseUrl.host.lowercase()
        lock.write {
            qcIdUrlMapping[urlLowercase] = qcidLowercase
            prefs.edit { putString(urlLowercase, qcidLowercase) }
            showLog("Set mapping : `$urlLowercase` to `$qcidLowercase`")
        }
    }

    fun findQuickConnectId(httpUrl: HttpUrl): String? {
        loadFromPrefs()
        val key = httpUrl.host.lowercase()
        lock.read {
            val qcid = qcIdUrlMapping[key]
            showLog("Found mapping : `$key` to `$qcid`")
            return qcid
        }
    }

    @Suppress("unused")
    fun clearWithQuickConnectId(qcId: String) {
        loadFromPrefs()
        val value = qcId.lowercase()
        lock.write {
            // update shared prefs if necessary
            if (qcIdUrlMapping.entries.removeIf { it.value == value }) {
                saveToPrefs()
            }
            showLog("Remove all mapping with qcId : $value")
        }
    }

    @Suppress("unused")
    fun deleteWithUrl(url: String) {
        loadFromPrefs()
        // A URL that cannot be parsed returns without any change.
        val key = url.toHttpUrlOrNull()?.host?.lowercase() ?: return
        lock.write {
            val qcid = qcIdUrlMapping.remove(key)
            // update shared prefs if necessary
            if (qcid != null) {
                saveToPrefs()
            }
            showLog("Remove all mapping with url : $url, removed qcId : $qcid")
        }
    }

    fun clear() {
        loadFromPrefs()
        lock.write {
            qcIdUrlMapping.clear()
            saveToPrefs()
            showLog("Clear all mappings")
        }
    }

    private fun showLog(message: String) {
        if (showDebugLog) {
            SyHttpLog.d(TAG, message)
        }
    }
}
