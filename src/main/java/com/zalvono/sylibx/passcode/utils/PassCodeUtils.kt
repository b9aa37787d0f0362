/*
 * Launches the passcode screen and the home screen from a calling activity. Both
 * openPassCodeActivity overloads build the same implicit intent, limited to the app's own package
 * and carrying an "action" extra, then apply a fade transition. isSupportBiometric decides whether
 * biometric unlock can be offered.
 */
package com.zalvono.sylibx.passcode.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.passcode.ui.PassCodeActivity

object PassCodeUtils {

    /**
     * True only if the app's configuration allows biometrics and the device reports weak-class
     * biometrics as enrolled and usable.
     */
    fun isSupportBiometric() : Boolean{
        return ConfigProvider.supportBiometric() && BiometricManager
                .from(SynoContextProvider.get())
                .canAuthenticate(Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun openPassCodeActivity(activity: Activity, startPassCodeForResult: Boolean) {
        val intent = Intent()
        intent.setPackage(PassCodeSettings.getPackageName())
        intent.setAction("com.zalvono.sylibx.openpasscode")
        intent.putExtra("action", "CHECK")

        // With a result, the caller receives REQUEST_CHECK_PASSCODE in onActivityResult. Otherwise
        // REORDER_TO_FRONT brings an existing passcode screen forward instead of stacking a new
        // one.
        if (startPassCodeForResult) {
            activity.startActivityForResult(intent, PassCodeSettings.REQUEST_CHECK_PASSCODE)
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            activity.startActivity(intent)
        }
        // Must come after the start call to replace the default transition for this launch.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun openPassCodeActivity(activity: Activity?, doAction: PassCodeActivity.Actions): Boolean {
        if (activity == null) {
            return false
        }

        var success = true

        try {
            val intent = Intent()
            intent.setPackage(PassCodeSettings.getPackageName())
            intent.setAction("com.zalvono.sylibx.openpasscode")
            intent.putExtra("action", doAction.name)
            when (doAction) {
                // Setting or changing a passcode needs a result, so these actions also carry the
                // request code as an extra.
                PassCodeActivity.Actions.TURN_ON, PassCodeActivity.Actions.EDIT_OLD_PASS_CODE -> {
                    intent.putExtra("request", PassCodeSettings.REQUEST_SET_PASSCODE)
                    activity.startActivityForResult(intent, PassCodeSettings.REQUEST_SET_PASSCODE)
                }
                else -> {
                    activity.startActivity(intent)
                }
            }
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (e: ActivityNotFoundException) {
            success = false
        }

        return success
    }

    fun backToHome(activity: Activity) {
        val intent = Intent()
        intent.setAction(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // The home launcher runs in its own task, so it is started with NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
    }
}
