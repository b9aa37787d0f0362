/*
 * Entry points for the log UI: it builds the intent that opens AppLogMainActivity with optional
 * info and custom sections, and a chooser intent that shares a log file through a FileProvider
 * URI. It also manages a "tmp" folder under filesDir and keeps the UI-setting flag in
 * SyLog.preference.
 */
package com.zalvono.sylibx.applog.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.core.internal.doDelete
import com.zalvono.sylibx.applog.ui.activity.AppLogMainActivity
import com.zalvono.sylibx.applog.ui.data.CustomSection
import com.zalvono.sylibx.applog.ui.data.InfoSection
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder
import com.zalvono.sylibx.applog.ui.ktx.grantUriPermission
import com.zalvono.sylibx.applog.ui.ktx.toBundle
import java.io.File

object SyLogUi {
    @JvmStatic
    fun getLaunchSettingIntent(
        context: Context,
        infoSections: Array<InfoSection>,
        customSection: CustomSection? = null
    ): Intent {
        return Intent(context, AppLogMainActivity::class.java).apply {
            // The info-section bundle is only attached when at least one section is given.
            if (infoSections.isNotEmpty()) {
                val argument = IInfoSectionHolder.Argument().apply {
                    infoList.addAll(infoSections)
                }
                putExtras(argument.toBundle())
            }
            customSection?.let {
                // The custom section travels under the "custom_arguments" extra key.
                putExtra("custom_arguments", it)
            }
        }
    }

    @JvmStatic
    fun getShareFileIntent(context: Context, file: File): Intent {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // FileProvider.getUriForFile throws IllegalArgumentException for files outside the
            // provider's configured paths.
            val uri = getFileProviderUri(context, file)
            putExtra(Intent.EXTRA_STREAM, uri)
            grantUriPermission()
            // The MIME type comes from the content resolver for that URI and may be null.
            type = context.contentResolver.getType(uri)
        }
        return Intent.createChooser(intent, context.getString(R.string.applog_str_share))
    }

    @JvmStatic
    fun createDsConnectionSection(context: Context, type: String, address: String): InfoSection {
        return InfoSection(context.getString(R.string.applog_str_connection)).apply {
            // The type row is added before the address row.
            add(
                context.getString(R.string.applog_str_type),
                type,
            )
            add(
                context.getString(R.string.applog_str_address),
                address,
            )
        }
    }

    private const val FOLDER_TEMP = "tmp"

    /**
     * The full authority is the app's package name plus this suffix, so it must match the
     * provider's declared authority.
     */
    private const val FILE_PROVIDER_AUTHORITIES = ".sylibx.applog.fileprovider"

    private fun getFileProviderUri(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(
            context,
            context.packageName + FILE_PROVIDER_AUTHORITIES,
            file,
        )
    }

    internal fun getTempFolder(context: Context): File {
        return File(context.filesDir, FOLDER_TEMP).apply {
            // The folder is created on demand, so callers get a path even on first use.
            if (!exists()) {
                mkdirs()
            }
        }
    }

    internal fun clearTempFolders(context: Context) {
        val folder = getTempFolder(context)
        // Guards against mkdirs having failed to create the folder.
        if (!folder.exists()) return
        // listFiles returns null on an I/O error. The folder itself is kept and only its entries
        // are deleted.
        folder.listFiles()?.let {
            for (file in it) {
                file.doDelete()
            }
        }
    }

    @JvmStatic
    fun isLogSettingEnabled(): Boolean =
        SyLog.preference.getValueFromPrefs(KEY_UI_SETTING_ENABLED, Boolean::class.javaObjectType) ?: false

    @JvmStatic
    fun setSettingEnabled(enabled: Boolean) {
        SyLog.preference.setValueToPrefs(KEY_UI_SETTING_ENABLED, enabled)
    }

    private const val KEY_UI_SETTING_ENABLED = "ui_setting_enabled"
}
