package com.zalvono.dsnote.fragments

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceManager
import com.appyvet.rangebar.RangeBar
import com.zalvono.dsnote.Common
import com.zalvono.dsnote.R
import com.zalvono.dsnote.activities.EmptyGuardActivity
import com.zalvono.dsnote.callables.operations.RequestEnum
import com.zalvono.dsnote.migration.util.DataMigrateHelper
import com.zalvono.dsnote.providers.SyncProvider
import com.zalvono.dsnote.services.SyncService
import com.zalvono.dsnote.tasks.LogoutTask
import com.zalvono.dsnote.utils.ClipperPrefUtils
import com.zalvono.dsnote.utils.ExportPrefUtils
import com.zalvono.dsnote.utils.NetUtils
import com.zalvono.dsnote.utils.ServiceHelper
import com.zalvono.dsnote.workers.FullTextSearchWorker
import com.zalvono.sylib.util.IOUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PrefsSettingsFragment : BasePrefsSettingFragment() {

    /**
     * Default SharedPreferences, assigned in onCreateBasePreferences; like the two helpers below
     * it stays uninitialized if the fragment had no context there, so later use would throw.
     */
    private lateinit var mPrefs: SharedPreferences
    private lateinit var mClipperPrefUtils: ClipperPrefUtils
    private lateinit var mExportPrefUtils: ExportPrefUtils
    private var mDefaultDueDatePref: ListPreference? = null

    /**
     * Most recent logout task; an unfinished one is aborted before a new one starts, and also from
     * the progress dialog's cancel listener.
     */
    private var mLogoutTask: LogoutTask? = null
    /**
     * Non-cancelable dialog shown while logout runs; it is hidden when the task finishes and
     * dismissed in onDestroy.
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Assigned only when the Notebook API v2 check passes, so onResume hands fetchNotebooks a null
     * reference otherwise.
     */
    private var mNotebookPref: ListPreference? = null
    private var mOverdueNotificationPref: Preference? = null

    override fun getTitleResId(): Int {
        return R.string.settings
    }

    override fun onCreateBasePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Returns before any field is set when the fragment is not attached.
        val context = context ?: return

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        mClipperPrefUtils = ClipperPrefUtils(context)
        mExportPrefUtils = ExportPrefUtils(context)

        // The XML must be inflated first because every setup step looks preferences up by key and
        // may remove categories from this tree.
        addPreferencesFromResource(R.xml.main_settings)

        setupLoginInfo(context)
        setupGeneral(context)
        setupExport(context)
        setupClipper(context)
        setupTodo(context)
        // Built here so the logout flow and onDestroy have a dialog to show, hide and dismiss.
        setupProgressDialog(context)
    }

    override fun onResume() {
        super.onResume()

        val context = context ?: return

        // With a migration pending, no receiver is registered and no summaries are refreshed on
        // this resume.
        if(DataMigrateHelper.checkNeedDataMigration(context, false)) {
            return
        }
        onResumeAfterMigration()
    }

    private fun onResumeAfterMigration() {
        val context = context ?: return

        val filter = IntentFilter()
        filter.addAction("com.zalvono.dsnote.INVALID_NSHASH")
        // The receiver only calls logout, so an invalid hash broadcast while this screen is
        // resumed unlinks the account.
        LocalBroadcastManager.getInstance(context).registerReceiver(mNSHashReceiver, filter)

        // Same Notebook v2 check as setupClipper, so notebooks are fetched only when the clipper
        // category was kept.
        val isClipperAvailable = NetUtils.supportApi(context, "SYNO.NoteStation.Notebook", 2)
        if (isClipperAvailable) {
            mClipperPrefUtils.fetchNotebooks(context, mNotebookPref)
        }

        if (mOverdueNotificationPref != null) {
            if (mPrefs.getBoolean("todo_overdue_enable", false)) {
                // Only hour and minute of the stored millis are shown, in the device locale; a
                // value whose local time is 21:30 gives the everyday text, a space, then 21:30.
                val timeInMilli = mPrefs.getLong("todo_overdue_time", Common.NINE_OCLOCK_TIME_IN_MILLIS)
                val alertCalendar = Calendar.getInstance()
                alertCalendar.timeInMillis = timeInMilli

                val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
                val summaryText = getString(R.string.everyday) + " " + formatter.format(Date(alertCalendar.timeInMillis))
                mOverdueNotificationPref?.summary = summaryText
            } else {
                // When the overdue alert is disabled, the summary shows the off string instead of
                // a time.
                mOverdueNotificationPref?.setSummary(R.string.off)
            }
        }
    }

    override fun onPause() {
        // Pairs with the registration in onResumeAfterMigration so no broadcast reaches a paused
        // screen.
        context?.run {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mNSHashReceiver)
        }

        super.onPause()
    }

    override fun onDestroy() {
        // Dismissed here so the dialog does not outlive the fragment's window.
        mProgressDialog?.dismiss()

        super.onDestroy()
    }

    private fun setupLoginInfo(context: Context) {
        val addressPref = findPreference<Preference>(PREF_DS_ADDRESS)
        val accountPref = findPreference<Preference>(PREF_ACCOUNT)
        val logoutPref = findPreference<Preference>(PREF_LOGOUT)

        val address = NetUtils.getAddress(context)
        val account = NetUtils.getAccount(context)

        // Address and account are read once at setup; the summaries are not refreshed on resume.
        addressPref?.apply {
            summary = address
        }
        accountPref?.apply {
            summary = account
        }

        logoutPref?.apply {
            // Returning true marks the click handled; the confirmation dialog drives the rest of
            // the unlink.
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                logoutWithConfirm(context)
                return@OnPreferenceClickListener true
            }
        }
    }

    private fun setupGeneral(context: Context) {
        // Falls back to x-small when unset; updateDefaultFontSizeSummary then writes that class
        // back, so a first visit persists the default.
        val defaultFontSizeClass = mPrefs.getString("default_font_size", "syno-fontsize-x-small")
        val defaultFontSizePref = findPreference<Preference>("default_font_size")
        defaultFontSizePref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            showFontSizeChooser(context, mPrefs, it)
            return@OnPreferenceClickListener true
        }
        updateDefaultFontSizeSummary(mPrefs, defaultFontSizePref, defaultFontSizeClass)

        //set up attachment search
        val settingsCategory = findPreference<PreferenceCategory>(PREF_CATEGORY_GENERAL)
        val enableAttachmentSearchPref = findPreference<CheckBoxPreference>(PREF_ENABLE_ATTACH_SEARCH)
        // Any Boolean change, on or off, enqueues attachment indexing work and starts SyncService
        // with PULL; returning true lets the checkbox store the new value.
        enableAttachmentSearchPref?.setOnPreferenceChangeListener { _, newValue ->
            if (newValue is Boolean) {
                FullTextSearchWorker.enqueueUpdateAttachments(context)

                val attachProcessServiceIntent = Intent(context, SyncService::class.java)
                attachProcessServiceIntent.putExtra("action", SyncService.Action.PULL)
                ServiceHelper.startService(context, attachProcessServiceIntent)
            }
            return@setOnPreferenceChangeListener true
        }

        // Note API v4 is required, and even then the checkbox is removed unless
        // ns_enable_attachment_text_search is true.
        val isSupportAttachmentSearch = NetUtils.supportApi(context, "SYNO.NoteStation.Note", 4)
        if (isSupportAttachmentSearch) {
            val defaultPref = PreferenceManager.getDefaultSharedPreferences(context)
            val enableAttachSearch = defaultPref.getBoolean("ns_enable_attachment_text_search", false)
            if (!enableAttachSearch && enableAttachmentSearchPref != null && settingsCategory != null) {
                settingsCategory.removePreference(enableAttachmentSearchPref)
            }
        } else if (enableAttachmentSearchPref != null && settingsCategory != null) {
            settingsCategory.removePreference(enableAttachmentSearchPref)
        }
    }

    private fun setupExport(context: Context) {
        val exportPref = findPreference<Preference>("export_notebook")
        exportPref?.apply {
            // Plain export with no arguments, unlike the unlink flow, which calls export(true,
            // true).
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                mExportPrefUtils.export()
                return@OnPreferenceClickListener true
            }
        }
    }

    private fun setupClipper(context: Context) {
        val isClipperAvailable = NetUtils.supportApi(context, "SYNO.NoteStation.Notebook", 2)
        // Without Notebook API v2 the whole clipper category is removed, leaving mNotebookPref
        // null.
        if (!isClipperAvailable) {
            preferenceScreen.removePreferenceRecursively(PREF_CATEGORY_CLIPPER)
            return
        }

        val retrieveTypePref = findPreference<ListPreference>("clipper_retrieve_type")
        retrieveTypePref?.apply {
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                mClipperPrefUtils.updateRetrieveView(this, newValue as? String)
                return@OnPreferenceChangeListener true
            }
        }
        // Applied once here because the change listener fires only on later changes; "simplified"
        // is used when nothing is stored.
        val retrieveType = mPrefs.getString("clipper_retrieve_type", "simplified")
        mClipperPrefUtils.updateRetrieveView(retrieveTypePref, retrieveType)

        // Stored in a field so onResumeAfterMigration can pass it to fetchNotebooks.
        mNotebookPref = findPreference("clipper_selected_notebook")
        mNotebookPref?.apply {
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                mClipperPrefUtils.updateNotebookView(mNotebookPref, newValue as String?)
                return@OnPreferenceChangeListener true
            }
        }
    }

    private fun setupTodo(context: Context) {
        // Checked without a version argument, unlike the other API checks here.
        val isSupportedTodo = NetUtils.supportApi(context, "SYNO.NoteStation.Todo")
        if (!isSupportedTodo) {
            preferenceScreen.removePreferenceRecursively(PREF_CATEGORY_TODO)
            return
        }

        mDefaultDueDatePref = findPreference(PREF_TODO_DEFAULT_DUE_DATE)
        mDefaultDueDatePref?.apply {
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                if (newValue is String) {
                    updateDefaultDueDateView(newValue)
                }
                return@OnPreferenceChangeListener true
            }
        }
        // Missing or null values fall back to "off", which updateDefaultDueDateView also writes
        // back.
        val defaultDueDate = mPrefs.getString(PREF_TODO_DEFAULT_DUE_DATE, "off")
        updateDefaultDueDateView(defaultDueDate ?: "off")

        mOverdueNotificationPref = findPreference(PREF_OVERDUE_NOTIFICATION)
    }

    private fun setupProgressDialog(context: Context) {
        // Back presses and outside touches cannot dismiss it; its cancel listener aborts a logout
        // that has not completed.
        mProgressDialog = ProgressDialog(context).apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            isIndeterminate = true
            setMessage(getString(R.string.unlink))

            setOnCancelListener {
                if (mLogoutTask != null && !mLogoutTask!!.isComplete) {
                    mLogoutTask?.abort()
                }
            }
        }
    }

    /**
     * Maps a font size class to its summary string and stores the class; a null or unknown class
     * returns without changing the summary or prefs. For example "syno-fontsize-large" sets the
     * large string and stores that class.
     */
    private fun updateDefaultFontSizeSummary(prefs: SharedPreferences, defaultFontSizePref: Preference?, defaultFontSizeClass: String?) {
        if (defaultFontSizeClass == null) return

        val summaryRes = when (defaultFontSizeClass) {
            "syno-fontsize-x-large" -> R.string.x_large
            "syno-fontsize-x-small" -> R.string.x_small
            "syno-fontsize-normal" -> R.string.normal
            "syno-fontsize-large" -> R.string.large
            "syno-fontsize-small" -> R.string.small
            "syno-fontsize-xx-large" -> R.string.xx_large
            "syno-fontsize-xx-small" -> R.string.xx_small
            else -> return
        }
        defaultFontSizePref?.apply {
            setSummary(summaryRes)
        }
        prefs.edit()
                .putString("default_font_size", defaultFontSizeClass)
                .apply()
    }

    private fun showFontSizeChooser(context: Context, prefs: SharedPreferences, defaultFontSizePref: Preference?) {
        if (defaultFontSizePref == null) return

        // The stored class chooses where the right pin starts.
        val defaultFontSizeClass = prefs.getString("default_font_size", "syno-fontsize-x-small")

        // Parallel to fontSizes by index and ordered smallest to largest, so a pin index picks
        // both; index 3 is "syno-fontsize-normal" at 20 dp.
        val fontSizeClasses = arrayOf(
                "syno-fontsize-xx-small",
                "syno-fontsize-x-small",
                "syno-fontsize-small",
                "syno-fontsize-normal",
                "syno-fontsize-large",
                "syno-fontsize-x-large",
                "syno-fontsize-xx-large")
        val fontSizes = intArrayOf(12, 14, 16, 20, 24, 36, 48)

        val contentView = View.inflate(context, R.layout.dialog_font_size, null)
        val previewText = contentView.findViewById<TextView>(R.id.font_size)
        val rangeBar = contentView.findViewById<RangeBar>(R.id.rangebar)
        // Only the right pin matters; the left pin is fixed at index 0 by the loop below, and the
        // preview size is set in dp.
        rangeBar.setOnRangeBarChangeListener { rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue ->
            val fontSizeInt = fontSizes[rightPinIndex]
            previewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeInt.toFloat())
        }

        // OK saves the class under the right pin through updateDefaultFontSizeSummary, which
        // updates the summary and the stored value together.
        val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.font_family)
                .setView(contentView)
                .setPositiveButton(R.string.str_ok) { dialog, which ->
                    updateDefaultFontSizeSummary(prefs, defaultFontSizePref, fontSizeClasses[rangeBar.rightIndex])
                }
                .create()

        //preview text default
        for (i in 0..6) {
            // Case-insensitive match; if no class matches, the bar and preview keep their layout
            // defaults. A stored "syno-fontsize-x-small" matches index 1, giving pins (0, 1) and a
            // 14 dp preview.
            if (fontSizeClasses[i].equals(defaultFontSizeClass, ignoreCase = true)) {
                rangeBar.setRangePinsByIndices(0, i)
                previewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizes[i].toFloat())
                break
            }
        }

        dialog.show()
    }

    private fun logoutWithConfirm(context: Context) {
        // Confirming branches: pending sync rows lead to the export prompt, otherwise logout
        // starts at once.
        val logoutConfirm = AlertDialog.Builder(context)
                .setTitle(R.string.unlink)
                .setMessage(R.string.unlink_confirm)
                .setPositiveButton(R.string.unlink) { dialog, which ->
                    if (checkHasUnsynchronizedObjects(context)) {
                        exportWithConfirm(context)
                    } else {
                        logout(context)
                    }
                }
                .setNegativeButton(R.string.cancel, null)

        val dialog = logoutConfirm.create()
        // Back and outside touches are blocked so the user must pick a button.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun exportWithConfirm(context: Context) {
        // Yes exports with both flags true and does not call logout here; No logs out without
        // exporting.
        val exportConfirm = AlertDialog.Builder(context)
                .setTitle(R.string.unlink)
                .setMessage(R.string.export_unsynchronized_confirm)
                .setPositiveButton(R.string.str_yes) { dialog, which ->
                    // export
                    mExportPrefUtils.export(true, true)
                }
                .setNegativeButton(R.string.str_no) { dialog, which -> logout(context) }

        val dialog = exportConfirm.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun logout(context: Context) {
        //The login info is passed along in the logout arguments.
        val address = NetUtils.getAddress(context)
        val account = NetUtils.getAccount(context)

        // Aborting an unfinished task first keeps two logouts from running at the same time.
        if (mLogoutTask != null && !mLogoutTask!!.isComplete) {
            mLogoutTask?.abort()
        }
        mLogoutTask = LogoutTask(context).apply {
            setOnFinishListener {
                // Hidden rather than dismissed because the same dialog is reused by later logouts;
                // onDestroy dismisses it.
                mProgressDialog?.hide()

                val samIntent = Intent(context, EmptyGuardActivity::class.java).apply {
                    putExtras(Bundle().apply {
                        putString("logout", "logout")
                        putString("address", address)
                        putString("account", account)
                    })
                }
                // The guard finishes itself once it has sent the user on, so it is never in the
                // task to go up to: it is started, and clears the task for the login screen.
                activity?.apply {
                    // If the fragment is detached when the task finishes, activity is null and
                    // nothing is started or finished.
                    startActivity(samIntent)
                    finish()
                }
            }
        }
        // The thread pool executor keeps the task from waiting behind other AsyncTasks on the
        // default serial executor.
        mLogoutTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        mProgressDialog?.show()
    }

    private fun updateDefaultDueDateView(newValue: String) {
        // Maps the stored value to a summary; an unknown value returns without updating the
        // summary or saving.
        val summaryRes = when (newValue) {
            "today" -> R.string.today
            "tomorrow" -> R.string.tomorrow
            "seven_days_later" -> R.string.seven_days_later
            "forteen_days_later" -> R.string.forteen_days_later
            "off" -> R.string.off
            else -> return
        }
        mDefaultDueDatePref?.setSummary(summaryRes)

        // Written back under the same key the preference uses, so the fallback "off" from
        // setupTodo also gets stored.
        mPrefs.edit().putString(PREF_TODO_DEFAULT_DUE_DATE, newValue).apply()
    }

    private fun checkHasUnsynchronizedObjects(context: Context): Boolean {
        //has unsynchronized object or not
        val unsynchronizedActionArr = arrayOf(
                RequestEnum.TODO_CREATE.toString(),
                RequestEnum.TODO_DELETE.toString(),
                RequestEnum.TODO_SET.toString())

        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                    SyncProvider.CONTENT_URI_SYNCS,
                    arrayOf("count(*) as count"),
                    "action != ? and action != ? and action != ? ",
                    unsynchronizedActionArr,
                    null)

            // True only when a row comes back with a count above zero; a null cursor or an empty
            // result gives false.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0
        } finally {
            // Runs on every exit, including when the query throws.
            IOUtils.closeSilently(cursor)
        }
    }

    // Reacts to an invalid Note Station hash broadcast
    private val mNSHashReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Uses the receiver's context, so the unlink proceeds without a confirmation dialog.
            logout(context)
        }
    }

    companion object {
        /**
         * Keys that the lookups above use to find preferences and categories in main_settings.
         */
        const val PREF_DS_ADDRESS = "ds_address"
        const val PREF_ACCOUNT = "account"
        const val PREF_LOGOUT = "logout"
        const val PREF_CATEGORY_CLIPPER = "clipper"
        const val PREF_CATEGORY_TODO = "todo"
        const val PREF_CATEGORY_GENERAL = "general"
        const val PREF_TODO_DEFAULT_DUE_DATE = "todo_default_due_date"
        const val PREF_OVERDUE_NOTIFICATION = "overdue_notification"
        const val PREF_ENABLE_ATTACH_SEARCH = "enable_attachment_text_search"

        internal const val TAG = "PrefsSettingsFragment"

        fun newInstance() = PrefsSettingsFragment()
    }
}
