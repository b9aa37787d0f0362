/*
 * Builds intents for notification settings and for viewing a URI, returning each only when the
 * package manager lists at least one activity that can take it, and null otherwise. The view
 * intent is pinned to another app's handler when this app would resolve it itself.
 */
@file:JvmName("IntentUtil")

package com.zalvono.sylib.utilities.util.ktx

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

@JvmOverloads
fun Context.notificationSetting(pkgName: String = packageName): Intent? {
    val intent = Intent()
    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
    intent.putExtra("android.provider.extra.APP_PACKAGE", pkgName)
    return if (packageManager.queryIntentActivities(intent, 0).isNotEmpty()) {
        intent
    } else {
        null
    }
}

@JvmOverloads
fun Context.getViewIntent(uri: Uri, flags: Int? = null): Intent? {
    val intent =
        Intent(Intent.ACTION_VIEW, uri).apply {
            if (flags != null) {
                setFlags(flags)
            }
        }
    val resolvedComponentName = intent.resolveActivity(packageManager)
    // This is also true when nothing resolves, since a null package name differs from packageName.
    var shouldOpenSystemApp = resolvedComponentName?.packageName != packageName
    var alternativePackageName = resolvedComponentName?.packageName
    // When the intent resolves to this app itself, target another app that can handle it instead
    if (!shouldOpenSystemApp) {
        val packages = packageManager.queryIntentActivities(intent, 0)
        shouldOpenSystemApp = false
        // Picks the first listed handler outside this app. It stays null if only this app matches,
        // and the intent is then left unpinned.
        alternativePackageName = packages.find { it.activityInfo.packageName != packageName }?.activityInfo?.packageName
    }
    if (alternativePackageName != null && !shouldOpenSystemApp) {
        intent.setPackage(alternativePackageName)
    }
    // The intent is queried again after any setPackage call, so the returned intent always has a
    // matching activity.
    return if (packageManager.queryIntentActivities(intent, 0).isNotEmpty()) {
        intent
    } else {
        null
    }
}

fun Context.notificationSettingVivoIntent(pkgName: String = packageName): Intent? {
    val appDetail = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        data = Uri.parse("package:$pkgName")
    }
    val statusSetting = Intent().apply { component = ComponentName("com.android.systemui", "com.vivo.systemui.statusbar.notification.settings.StatusbarSettingActivity") }
    val settings = Intent(Settings.ACTION_SETTINGS)

    // The candidates are tried in order: the app details page for pkgName, then the systemui
    // activity, then general settings. The first one with a matching activity is returned.
    listOf(appDetail, statusSetting, settings).forEach {
        if (packageManager.queryIntentActivities(it, 0).isNotEmpty()) {
            return it
        }
    }

    return null
}
