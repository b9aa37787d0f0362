/*
 * Builds the intent that opens the app-log settings screen, filled with three info sections: app
 * version, server connection and sync status. getAppLogLaunchIntent chooses the connection section
 * depending on whether NetUtils returns a connect URL. The sync section counts rows in the sync
 * provider and reads the last sync time from the "pref_sync" preferences.
 */
package com.zalvono.dsnote.utils

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.provider.BaseColumns
import com.zalvono.dsnote.R
import com.zalvono.dsnote.providers.SyncProvider
import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylib.util.IOUtils
import com.zalvono.sylibx.applog.syhttp3.SyLogUtil
import com.zalvono.sylibx.applog.ui.SyLogUi
import com.zalvono.sylibx.applog.ui.data.InfoItem
import com.zalvono.sylibx.applog.ui.data.InfoSection
import java.util.Locale

object ApplogUtil {
    @JvmStatic
    fun getAppLogLaunchIntent(context: Context): Intent {
        val connectionInfoSection: InfoSection
        val url = NetUtils.getConnectURL(context)
        if (url != null) {
            // The protocol is lowercased first, so both "HTTPS" and "https" count as a secure
            // connection.
            val isHttps = "https" == url.protocol.lowercase(Locale.US)
            // A port of -1 means the URL named no port, so the protocol's default port is used
            // instead.
            val port = if (url.port == -1) url.defaultPort else url.port
            // The same port is passed for both port arguments, and the nullable result is forced
            // with !!, which throws if composeValidURL returns null.
            val shortURL = SynoURL.composeValidURL(url.host, isHttps, port, port)
            connectionInfoSection = getConnectionInfo(context, shortURL!!)
        } else {
            connectionInfoSection = getNotConnectedInfo(context)
        }
        // The array order (version, connection, sync status) is the order in which the sections
        // are handed to SyLogUi.
        val sections = arrayOf(
            getAppVersionInfo(context),
            connectionInfoSection,
            getSyncStatusSection(context)
        )
        return SyLogUi.getLaunchSettingIntent(context, sections)
    }

    private fun getAppVersionInfo(context: Context): InfoSection {
        val appVersion = Utils.getAppVersion(context)
        val section = InfoSection(context.getString(R.string.app_name))
        section.add(InfoItem(context.getString(R.string.version), appVersion, section))
        return section
    }

    private fun getConnectionInfo(context: Context, shortURL: SynoURL): InfoSection {
        val info = SyLogUtil.getConnectionInfo(shortURL)
        val section = InfoSection(context.getString(R.string.applog_str_connection))
        section.add(InfoItem(context.getString(R.string.applog_str_type), info.type, section))
        section.add(InfoItem(context.getString(R.string.applog_str_address), info.address, section))
        return section
    }

    private fun getNotConnectedInfo(context: Context): InfoSection {
        val section = InfoSection(context.getString(R.string.applog_str_connection))
        section.add(
            InfoItem(
                context.getString(R.string.applog_str_type),
                "Not connected",
                section
            )
        )
        section.add(InfoItem(context.getString(R.string.applog_str_address), "------", section))
        return section
    }

    private fun getSyncStatusSection(context: Context): InfoSection {
        var localChangeCount = 0
        var cursor: Cursor? = null

        try {
            // Only the _ID column is requested because just the row count is used; a null cursor
            // counts as zero.
            cursor = context.contentResolver.query(
                SyncProvider.CONTENT_URI_SYNCS, arrayOf(BaseColumns._ID), null, null, null
            )
            localChangeCount = cursor?.count ?: 0
        } finally {
            // The cursor is closed in finally, so it is released even if query or count throws.
            IOUtils.closeSilently(cursor)
        }

        val pref = context.getSharedPreferences("pref_sync", Context.MODE_PRIVATE)
        // A default of -1 means no sync time has been stored yet, and the section then shows
        // "----" instead of a date.
        val lastSyncTimestamp = pref.getLong("sync_time", -1)
        val lastSyncTimeText: String
        if (lastSyncTimestamp != -1L) {
            lastSyncTimeText = DateUtils.getDateTimeString(context, lastSyncTimestamp)
        } else {
            lastSyncTimeText = "----"
        }

        val localDataStatus: String
        if (localChangeCount == 0) {
            localDataStatus = context.getString(R.string.completed)
        } else {
            // The "{0}" placeholder is replaced by the row count, so three pending rows put "3"
            // into the localized text.
            localDataStatus = context.getString(R.string.applog_not_synced)
                .replace("{0}", localChangeCount.toString())
        }

        val section = InfoSection(context.getString(R.string.applog_sync_status))
        section.add(
            InfoItem(
                context.getString(R.string.last_sync_time),
                lastSyncTimeText,
                section
            )
        )
        section.add(
            InfoItem(
                context.getString(R.string.applog_local_data),
                localDataStatus,
                section
            )
        )
        return section
    }
}
