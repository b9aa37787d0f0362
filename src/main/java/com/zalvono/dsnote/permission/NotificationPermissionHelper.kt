/*
 * Requests the notification-posting permission under request code 4, goes straight past any
 * rationale step and does nothing extra once the permission is granted.
 */
package com.zalvono.dsnote.permission

import android.Manifest
import android.app.Activity

class NotificationPermissionHelper(activity: Activity) : AbsPermissionHelper(activity) {

    override fun getPermissions(): Array<String> {
        return arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun getRequestCode(): Int {
        return PERMISSION_REQUEST_CODE
    }

    override fun onShowRationaleDialog(request: PermissionRequest?) {
        // No rationale dialog is shown; a non-null request just continues.
        request?.proceed()
    }

    override fun onPermissionGranted() {
        // Do nothing
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 4
    }
}
