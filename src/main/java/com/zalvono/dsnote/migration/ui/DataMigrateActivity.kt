/*
 * Runs a one-time data migration behind a progress screen, or, in exit mode, shows only a dialog
 * that closes the task. onCreate picks the mode from the intent. onResume starts the migration, or
 * first asks for storage permission. resumeWithPermission migrates on the IO dispatcher and then
 * shows a done or failure state on the main thread; mIsSuccess then decides how the button and
 * back leave.
 */
package com.zalvono.dsnote.migration.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zalvono.dsnote.R
import com.zalvono.dsnote.migration.util.DataMigrateHelper
import com.zalvono.dsnote.permission.ui.StoragePermissionActivity
import com.zalvono.dsnote.utils.ApplogUtil
import com.zalvono.dsnote.utils.EdgeToEdgeHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DataMigrateActivity : AppCompatActivity() {

    companion object {

        private const val REQUEST_PERMISSION = 1

        // minimum time for progressbar spin
        private const val AT_LEAST_WAIT_MS = 3000

        private const val ARG_SHOW_DIALOG_EXIT = "arg_show_dialog_exit"

        /**
         * The intent opens dialog mode, where no layout is set and no migration runs.
         */
        fun getDialogAndExit(context: Context): Intent {
            val intent = Intent(context, DataMigrateActivity::class.java)
            intent.putExtra(ARG_SHOW_DIALOG_EXIT, true)
            return intent
        }

        fun getMigratingIntent(context: Context): Intent {
            val intent = Intent(context, DataMigrateActivity::class.java)
            intent.putExtra(ARG_SHOW_DIALOG_EXIT, false)
            return intent
        }

        /**
         * A null intent or a missing extra both give false, so a plain launch runs the migration.
         */
        private fun isShowDialogExit(activity: DataMigrateActivity): Boolean {
            val intent = activity.intent
            return intent != null && true == intent.getBooleanExtra(ARG_SHOW_DIALOG_EXIT, false)
        }
    }

    private var mShowDialogExit = false

    var mButton: Button? = null
    var mAppLogBtn: Button? = null
    var mProgress: ProgressBar? = null
    var mContent: TextView? = null
    /**
     * Null until the migration finishes, then the result of migrateData; exit and onBackPressed
     * branch on these three states.
     */
    var mIsSuccess: Boolean? = null
    /**
     * Set once by resumeWithPermission and never cleared, so at most one migration starts per
     * activity instance.
     */
    private val mIsRunning = AtomicBoolean(false)


    override fun onCreate(savedInstanceState: Bundle?) {
        EdgeToEdgeHelper.enable(this)
        super.onCreate(savedInstanceState)

        mShowDialogExit = isShowDialogExit(this)

        // In this mode the view fields stay null, so the safe calls on them do nothing.
        if (mShowDialogExit) {
            showDialog()
        } else {
            setContentView(R.layout.activity_data_migration)
            EdgeToEdgeHelper.applyToContentView(this)
            mProgress = findViewById(R.id.progress)
            mButton = findViewById(R.id.button)
            mAppLogBtn = findViewById(R.id.btnAppLog)
            mContent = findViewById(R.id.content)

            mButton?.setOnClickListener {
                exit()
            }

            mAppLogBtn?.setOnClickListener {
                startActivity(ApplogUtil.getAppLogLaunchIntent(this))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Once the migration has started, a resume (such as the one after the permission result)
        // asks no more.
        if (!mShowDialogExit && !mIsRunning.get()) {
            if (StoragePermissionActivity.hasPermissions()) {
                resumeWithPermission()
            } else {
                StoragePermissionActivity.checkPermissionForResult(this, REQUEST_PERMISSION)
            }
        }
    }

    /**
     * While mIsSuccess is null, back only shows a toast and the screen stays.
     */
    override fun onBackPressed() {
        mIsSuccess?.let {
            exit()
        } ?: Toast.makeText(this, R.string.toast_dont_close_migrate_activity, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_PERMISSION) {
            // onActivityResult runs before the following onResume, so mIsRunning is already set
            // there and the resume does not ask again.
            resumeWithPermission()
        }
    }

    /**
     * Success finishes only this activity, failure finishes the whole task, and a null result
     * leaves the activity open.
     */
    private fun exit() {
        if (true == mIsSuccess) {
            finish()
        } else if (false == mIsSuccess) {
            finishAffinity()
        }
    }

    private fun resumeWithPermission() {
        // getAndSet checks and claims in one atomic step, so any later caller returns at once.
        if (mIsRunning.getAndSet(true)) {
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            val startTs = System.currentTimeMillis()
            val result = DataMigrateHelper.migrateData(applicationContext)
            // The time still needed to reach the minimum spin: a 1200 ms migration gives 3000 -
            // 1200 = 1800 ms of delay, while a 4000 ms one gives -1000 and no delay.
            val delayTime = AT_LEAST_WAIT_MS - (System.currentTimeMillis() - startTs)

            withContext(Dispatchers.Main) { // Switch to Main dispatcher for UI interactions
                if (delayTime > 0) {
                    delay(delayTime) // Non-blocking delay
                }

                // Set only after the delay, so back stays blocked until the result is on screen.
                mIsSuccess = result
                if (result) {
                    mAppLogBtn?.visibility = View.GONE
                    mContent?.setText(R.string.str_content_data_migrate_finished)
                    mButton?.setText(R.string.done)
                } else {
                    mAppLogBtn?.visibility = View.VISIBLE
                    mContent?.setText(R.string.error_msg_data_migrate_fail_support)
                    mButton?.setText(R.string.str_close)
                }
                mButton?.visibility = View.VISIBLE
                mProgress?.visibility = View.GONE
            }
        }
    }


    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it closes every activity of
     * the task.
     */
    private fun showDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.str_need_migrate_enter_from_splash)
                .setPositiveButton(R.string.str_ok) { dialog, which ->
                    this@DataMigrateActivity.finishAffinity()
                }
                .setCancelable(false)
                .create()
                .show()
    }
}
