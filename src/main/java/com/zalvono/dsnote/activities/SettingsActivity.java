package com.zalvono.dsnote.activities;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.fragments.PrefsClipperFragment;
import com.zalvono.dsnote.fragments.PrefsExportFragment;
import com.zalvono.dsnote.fragments.PrefsGeneralFragment;
import com.zalvono.dsnote.fragments.PrefsInfoFragment;
import com.zalvono.dsnote.fragments.PrefsSecurityFragment;
import com.zalvono.dsnote.fragments.PrefsTodoFragment;
import com.zalvono.dsnote.permission.StoragePermissionHelper;
import com.zalvono.dsnote.permission.ui.StoragePermissionActivity;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.services.FullTextSearchService;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.tasks.LogoutTask;
import com.zalvono.dsnote.utils.ClipperPrefUtils;
import com.zalvono.dsnote.utils.ExportPrefUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.lib.preference.SynoPreferenceActivity;
import com.zalvono.lib.util.DeviceUtil;
import com.zalvono.sylib.ui3.feedback.SupportFragment;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;
import com.zalvono.sylib.ui3.help.HelpFragment;
import com.zalvono.sylib.util.IOUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends SynoPreferenceActivity implements PrefsInfoFragment.Callbacks, PrefsGeneralFragment.Callbacks {
    /**
     * Request code passed to the storage permission activity; onActivityResult only continues when
     * this code comes back with RESULT_OK.
     */
    private static final int REQUEST_PERMISSION = 1;
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * These keys must match the preference keys in the settings XML, since onCreate looks each one
     * up with findPreference and casts it.
     */
    public static final String PREF_ROOT = "root";
    public static final String PREF_CLIPPER = "clipper";
    public static final String PREF_OVERDUE_NOTIFICATION = "overdue_notification";
    public static final String PREF_LOGOUT = "logout";
    public static final String PREF_GENERAL = "general";
    public static final String PREF_TODO = "todo";
    public static final String PREF_DS_ADDRESS = "ds_address";
    public static final String PREF_ACCOUNT = "account";
    public static final String PREF_VERSION = "version";
    public static final String PREF_TODO_DEFAULT_DUE_DATE = "todo_default_due_date";
    public static final String PREF_ENABLE_ATTACH_SEARCH = "enable_attachment_text_search";

    private SharedPreferences mPrefs;
    private ExportPrefUtils mExportPrefUtils;
    private Preference mOverdueNotificationPref;
    /**
     * The most recent logout task; kept so a new logout or a cancelled progress dialog can abort
     * one still running.
     */
    private LogoutTask mLogoutTask;
    private ListPreference mDefaultDueDatePref;
    private CheckBoxPreference mAttachSearchPref;
    /**
     * Shared by every logout run: shown when a task starts and hidden in the task's finish
     * listener.
     */
    private ProgressDialog mProgressDialog;
    private Preference mDefaultFontSizePref;
    private ClipperPrefUtils mClipperPrefUtils;
    /**
     * Both clipper list preferences stay null when the notebook API level is not supported or the
     * device is not a phone.
     */
    private ListPreference mRetrievePref;
    private ListPreference mNotebookPref;
    private Preference mExportPref;

    /**
     * Last fragment attached to this activity, read by getTitleResId to choose the toolbar title.
     */
    private Fragment mTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mClipperPrefUtils = new ClipperPrefUtils(this);
        mExportPrefUtils = new ExportPrefUtils(this);
        // Only phones build the single preference hierarchy here; tablets get their content from
        // onBuildHeaders and the header fragments, so every field set in this block stays null on
        // tablets.
        if (DeviceUtil.isMobile(this)) {
            addPreferencesFromResource(R.xml.settings);
            PreferenceScreen rootPref = (PreferenceScreen) findPreference(PREF_ROOT);
            PreferenceScreen addressPref = (PreferenceScreen) findPreference(PREF_DS_ADDRESS);
            PreferenceScreen accountPref = (PreferenceScreen) findPreference(PREF_ACCOUNT);
            PreferenceScreen versionPref = (PreferenceScreen) findPreference(PREF_VERSION);
            Preference logoutPref = findPreference(PREF_LOGOUT);

            // Set address, account, version
            String address = NetUtils.getAddress(this);
            String account = NetUtils.getAccount(this);
            addressPref.setSummary(address);
            accountPref.setSummary(account);
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Pads the version code to three digits after a dash, so versionName "name" with
                // code 7 shows as "name-007".
                String version = String.format(Locale.getDefault(), "%s-%03d", pInfo.versionName, pInfo.versionCode);
                versionPref.setSummary(version);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Fetch Package information failed");
                // An empty summary keeps the row visible without stale text when the package
                // lookup fails.
                versionPref.setSummary("");
            }
            logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    logoutWithConfirm();
                    return true;
                }
            });
            // Set default font size
            mDefaultFontSizePref = findPreference("default_font_size");
            mDefaultFontSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showFontSizeChooser(SettingsActivity.this, mPrefs, preference);
                    return true;
                }
            });
            // Falls back to the x-small class when nothing has been stored yet, matching the
            // fallback used by showFontSizeChooser.
            String sizeClass = mPrefs.getString("default_font_size", "syno-fontsize-x-small");
            // This call also writes the class back to preferences, so the default becomes stored
            // on first open.
            updateDefaultFontSizeSummary(mPrefs, mDefaultFontSizePref, sizeClass);

            PreferenceCategory generalPref = (PreferenceCategory) findPreference(PREF_GENERAL);
            mAttachSearchPref = (CheckBoxPreference) findPreference("enable_attachment_text_search");
            mAttachSearchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only turning the option on starts work: an attachment index update plus a
                    // sync pull. Turning it off just lets the new value be saved, because the
                    // listener returns true either way.
                    if ((boolean) newValue) {
                        Intent intent = new Intent(SettingsActivity.this, FullTextSearchService.class);
                        intent.setAction("update_attachments");
                        ServiceHelper.startService(SettingsActivity.this, intent);

                        Intent syncIntent = new Intent(SettingsActivity.this, SyncService.class);
                        syncIntent.putExtra("action", SyncService.Action.PULL);
                        ServiceHelper.startService(SettingsActivity.this, syncIntent);
                    }
                    return true;
                }
            });
            // Remove attachment search option if ds doesn't support.
            if (NetUtils.supportApi(SettingsActivity.this, "SYNO.NoteStation.Note", 4)) {
                // Attachment search stays only when the Note API is at least level 4 and the
                // server-side flag stored under ns_enable_attachment_text_search is true; in every
                // other case the checkbox is removed from the general category.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                // Hide the toggle when attachment text search is disabled on the server
                if (!sp.getBoolean("ns_enable_attachment_text_search", false)) {
                    generalPref.removePreference(mAttachSearchPref);
                }
            } else {
                generalPref.removePreference(mAttachSearchPref);
            }

            mExportPref = findPreference("export_notebook");
            mExportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mExportPrefUtils.export();
                    return true;
                }
            });

            Preference clipperPref = findPreference(PREF_CLIPPER);
            // Remove clipper option if ds doesn't support.
            if (NetUtils.supportApi(SettingsActivity.this, "SYNO.NoteStation.Notebook", 2)) {
                // The retrieve type summary is refreshed both on change and once here with the
                // stored value, defaulting to "simplified".
                mRetrievePref = (ListPreference) findPreference("clipper_retrieve_type");
                mRetrievePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        mClipperPrefUtils.updateRetrieveView(mRetrievePref, (String) newValue);
                        return true;
                    }
                });
                String type = mPrefs.getString("clipper_retrieve_type", "simplified");
                mClipperPrefUtils.updateRetrieveView(mRetrievePref, type);

                mNotebookPref = (ListPreference) findPreference("clipper_selected_notebook");
                mNotebookPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String notebookId = (String) newValue;
                        mClipperPrefUtils.updateNotebookView(mNotebookPref, notebookId);
                        return true;
                    }
                });
            } else {
                // Removing the whole clipper screen leaves mRetrievePref and mNotebookPref null;
                // onResumeWithPermission repeats the same API check before using mNotebookPref.
                rootPref.removePreference(clipperPref);
            }

            Preference todoPref = findPreference(PREF_TODO);
            // Remove todo option if ds doesn't support.
            if (NetUtils.supportApi(SettingsActivity.this, "SYNO.NoteStation.Todo")) {
                mDefaultDueDatePref = (ListPreference) findPreference(PREF_TODO_DEFAULT_DUE_DATE);
                mDefaultDueDatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String dueDate = (String) newValue;
                        updateDefaultDueDateView(dueDate);
                        return true;
                    }
                });
                // Shows the stored due date choice on open, or "off" if none has been stored.
                String dueDate = mPrefs.getString(PREF_TODO_DEFAULT_DUE_DATE, "off");
                updateDefaultDueDateView(dueDate);
                mOverdueNotificationPref = findPreference(PREF_OVERDUE_NOTIFICATION);
            } else {
                rootPref.removePreference(todoPref);
            }
        }

        mProgressDialog = new ProgressDialog(this);
        // Back presses and outside touches cannot dismiss the dialog, so it stays up until the
        // logout task's finish listener hides it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.unlink));
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // If the dialog is cancelled, a logout task that has not completed is aborted.
                if (mLogoutTask != null && !mLogoutTask.isComplete()) {
                    mLogoutTask.abort();
                }
            }
        });
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Use AppCompat widgets on pre-Lollipop devices.

        View view = super.onCreateView(name, context, attrs);
        // Swaps in AppCompat versions only before Lollipop and only when the default inflation
        // produced no view; names not in the switch fall through and return null.
        if (view == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (name) {
                case "CheckBox":
                    return new AppCompatCheckBox(this, attrs);
                case "RadioButton":
                    return new AppCompatRadioButton(this, attrs);
                case "CheckedTextView":
                    return new AppCompatCheckedTextView(this, attrs);
                case "EditText":
                    return new AppCompatEditText(this, attrs);
                case "Spinner":
                    return new AppCompatSpinner(this, attrs);
            }
        }
        return view;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Overwritten on each attach, so mTarget always holds the latest fragment; onPostCreate
        // reads it through getTitleResId.
        mTarget = fragment;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Walks three parents up from the preference list and casts the result to LinearLayout;
        // this depends on the preference activity's layout nesting, and a different nesting would
        // throw here.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.activity_settings, root, false);
        // Index 0 places the toolbar above the existing list content.
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon closes the activity directly instead of going
                // through onBackPressed.
                finish();
            }
        });
        // Called after onCreate, so any fragment attached during creation is already in mTarget
        // when the title is chosen.
        bar.setTitle(getTitleResId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id) {
            case android.R.id.home:
                // The home/up item behaves like the back key.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void updateDefaultFontSizeSummary(SharedPreferences prefs, Preference preference, String sizeClass) {
        // Maps each class name to its label. An unknown class leaves the current summary
        // unchanged, but the value is still stored below.
        switch (sizeClass) {
            case "syno-fontsize-xx-large":
                preference.setSummary(R.string.xx_large);
                break;
            case "syno-fontsize-x-large":
                preference.setSummary(R.string.x_large);
                break;
            case "syno-fontsize-large":
                preference.setSummary(R.string.large);
                break;
            case "syno-fontsize-normal":
                preference.setSummary(R.string.normal);
                break;
            case "syno-fontsize-small":
                preference.setSummary(R.string.small);
                break;
            case "syno-fontsize-x-small":
                preference.setSummary(R.string.x_small);
                break;
            case "syno-fontsize-xx-small":
                preference.setSummary(R.string.xx_small);
                break;
        }
        // Stores the chosen class, so this method both updates the label and saves the setting.
        prefs.edit().putString("default_font_size", sizeClass).apply();
    }

    @Override
    public void showFontSizeChooser(Context context, final SharedPreferences prefs, final Preference preference) {
        final String classNameArray[] = {
                "syno-fontsize-xx-small",
                "syno-fontsize-x-small",
                "syno-fontsize-small",
                "syno-fontsize-normal",
                "syno-fontsize-large",
                "syno-fontsize-x-large",
                "syno-fontsize-xx-large"};
        // Parallel to classNameArray: index i pairs a class with a preview size in sp, for example
        // index 3 pairs "syno-fontsize-normal" with 20.
        final int fontSizeArray[] = {12, 14, 16, 20, 24, 36, 48};
        View view = View.inflate(context, R.layout.dialog_font_size, null);
        final TextView fontView = (TextView) view.findViewById(R.id.font_size);
        final RangeBar rangeBar = (RangeBar) view.findViewById(R.id.rangebar);
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Only the right pin's index selects the size; the left pin is fixed at 0 below.
                // Moving to index 5 previews 36sp.
                int fontSize = fontSizeArray[rightPinIndex];
                fontView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.font_family)
                .setView(view).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored class comes from the right pin's position when OK is pressed;
                        // closing the dialog any other way saves nothing.
                        int rightPinIndex = rangeBar.getRightIndex();
                        String className = classNameArray[rightPinIndex];
                        updateDefaultFontSizeSummary(prefs, preference, className);
                    }
                }).create();
        String sizeClass = prefs.getString("default_font_size", "syno-fontsize-x-small");
        for (int i = 0; i < classNameArray.length; i++) {
            String className = classNameArray[i];
            // Puts the slider at the stored class, compared without case, and sets the preview to
            // match. If nothing matches, the slider and preview keep their layout defaults.
            if (className.equalsIgnoreCase(sizeClass)) {
                rangeBar.setRangePinsByIndices(0, i);
                fontView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeArray[i]);
                break;
            }
        }
        dialog.show();
    }

    private void updateDefaultDueDateView(String dueDate) {
        // An unknown value leaves the summary as it was, but it is still written to preferences
        // below.
        switch (dueDate) {
            case "off":
                mDefaultDueDatePref.setSummary(R.string.off);
                break;
            case "today":
                mDefaultDueDatePref.setSummary(R.string.today);
                break;
            case "tomorrow":
                mDefaultDueDatePref.setSummary(R.string.tomorrow);
                break;
            case "seven_days_later":
                mDefaultDueDatePref.setSummary(R.string.seven_days_later);
                break;
            case "forteen_days_later":
                mDefaultDueDatePref.setSummary(R.string.forteen_days_later);
                break;
        }
        mPrefs.edit().putString(PREF_TODO_DEFAULT_DUE_DATE, dueDate).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other results are ignored, so without the permission the receiver is not registered and
        // the summaries are not refreshed.
        if (requestCode == REQUEST_PERMISSION && resultCode == RESULT_OK) {
            onResumeWithPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permission-dependent work happens only when storage permission is already held;
        // otherwise the permission activity is launched and the work resumes from
        // onActivityResult.
        if (StoragePermissionHelper.hasPermissions(this)) {
            onResumeWithPermission();
        } else {
            StoragePermissionActivity.checkPermissionForResult(this, REQUEST_PERMISSION);
        }

    }

    private void onResumeWithPermission() {
        // Register receiver to receive different hash broadcast.
        IntentFilter intentFilter = new IntentFilter();
        // Matches the action checked in mNSHashReceiver; onPause unregisters the same receiver.
        intentFilter.addAction("invalidNSHash");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNSHashReceiver, intentFilter);

        // Uses the same phone and notebook API conditions as onCreate, so mNotebookPref is
        // non-null whenever fetchNotebooks is given it.
        if (DeviceUtil.isMobile(this)
                && NetUtils.supportApi(SettingsActivity.this, "SYNO.NoteStation.Notebook", 2)) {
            //Fetch notebooks for clipper
            mClipperPrefUtils.fetchNotebooks(this, mNotebookPref);
        }

        if (mOverdueNotificationPref != null) {
            boolean overdueNotificationEnabled = mPrefs.getBoolean("todo_overdue_enable", false);
            if (overdueNotificationEnabled) {
                // The stored value is a time in milliseconds; only its hour and minute are shown,
                // formatted as HH:mm in the default locale and time zone after the "everyday"
                // label.
                long overdueNotificationTime = mPrefs.getLong("todo_overdue_time", Common.NINE_OCLOCK_TIME_IN_MILLIS);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(overdueNotificationTime);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                String summary = getString(R.string.everyday) + " " + sdf.format(new Date(cal.getTimeInMillis()));
                mOverdueNotificationPref.setSummary(summary);
            } else {
                mOverdueNotificationPref.setSummary(R.string.off);
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause so no hash broadcast is handled once the activity
        // starts pausing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNSHashReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the logout progress dialog so its window does not stay attached to a destroyed
        // activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private BroadcastReceiver mNSHashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs both the stored hash and the hash from the broadcast, then asks the user to log
            // out through Utils.errorLogoutWithConfirm.
            if (intent.getAction().equals("invalidNSHash")) {
                String hash = intent.getStringExtra("hash");
                Log.e(TAG, "Different hash: old: " + NetUtils.getNSHash(context) + ", new: " + hash);
                Utils.errorLogoutWithConfirm(SettingsActivity.this);
            }
        }
    };

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers are loaded only on tablets; on phones the list stays empty and the removals
        // below find nothing.
        if (DeviceUtil.isTablet(this)) {
            loadHeadersFromResource(R.xml.setting_headers, target);
        }

        // Remove clipper option if ds doesn't support.
        if (!NetUtils.supportApi(this, "SYNO.NoteStation.Notebook", 2)) {
            removeHeaderById(target, R.id.clipper);
        }
        // Remove todo option if ds doesn't support.
        if (!NetUtils.supportApi(this, "SYNO.NoteStation.Todo")) {
            removeHeaderById(target, R.id.todo);
        }
    }

    private void removeHeaderById(List<Header> target, int id) {
        // Removes only the first header with the id and stops; an id that is not present leaves
        // the list unchanged.
        for (Iterator<Header> iterator = target.iterator(); iterator.hasNext(); ) {
            Header header = iterator.next();
            if (header.id == id) {
                iterator.remove();
                return;
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Whitelist of fragments the headers may open. The six app fragments are matched exactly
        // and the help and support fragments without case; any other name returns false, and the
        // preference activity then refuses to create that fragment.
        return PrefsInfoFragment.class.getName().equals(fragmentName) ||
                PrefsGeneralFragment.class.getName().equals(fragmentName) ||
                PrefsExportFragment.class.getName().equals(fragmentName) ||
                PrefsClipperFragment.class.getName().equals(fragmentName) ||
                PrefsTodoFragment.class.getName().equals(fragmentName) ||
                PrefsSecurityFragment.class.getName().equals(fragmentName) ||
                HelpFragment.class.getName().equalsIgnoreCase(fragmentName) ||
                SupportFragment.class.getName().equalsIgnoreCase(fragmentName);
    }

    @Override
    public void logoutWithConfirm() {
        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(R.string.unlink)
                .setMessage(R.string.unlink_confirm)
                .setPositiveButton(R.string.unlink, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pending sync rows divert the user to the export prompt first; with none,
                        // logout starts at once.
                        if (checkHasUnsynchronizedObjects()) {
                            exportWithConfirm();
                        } else {
                            logout();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The unlink prompt must be answered with a button; back and outside touches do not close
        // it.
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    private boolean checkHasUnsynchronizedObjects() {
        Cursor cursor = null;
        String selectionArgs[] = {RequestEnum.TODO_CREATE.toString(), RequestEnum.TODO_DELETE.toString(), RequestEnum.TODO_SET.toString()};
        try {
            cursor = getContentResolver().query(SyncProvider.CONTENT_URI_SYNCS,
                    new String[]{"count(*) as count"},
                    "action != ? and action != ? and action != ? ", selectionArgs, null);

            // A null cursor or an empty result counts as nothing pending. For example, two queued
            // note edits return count 2 and the method returns true.
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } finally {
            // Closes the cursor on every path, including when the query throws.
            IOUtils.closeSilently(cursor);
        }
        return false;
    }

    private void exportWithConfirm() {
        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(R.string.unlink)
                .setMessage(R.string.export_unsynchronized_confirm)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing yes only starts an export here; logout is not called from this
                        // branch.
                        mExportPrefUtils.export(true, true);
                    }
                })
                .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing no skips the export and logs out with the pending data left
                        // unsynced.
                        logout();
                    }
                })
                .create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    private void logout() {
        // Read into final locals so the finish listener can pass them to EmptyGuardActivity as
        // extras.
        final String address = NetUtils.getAddress(this);
        final String account = NetUtils.getAccount(this);
        // Aborts an earlier task that is still running before a new one replaces it in
        // mLogoutTask.
        if (mLogoutTask != null && !mLogoutTask.isComplete()) {
            mLogoutTask.abort();
        }
        mLogoutTask = new LogoutTask(this);
        mLogoutTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                // hide keeps the dialog object for later logouts; onDestroy dismisses it.
                mProgressDialog.hide();
                Intent intent = new Intent(SettingsActivity.this, EmptyGuardActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("logout", "logout");
                bundle.putString("address", address);
                bundle.putString("account", account);
                intent.putExtras(bundle);
                // Navigates up to EmptyGuardActivity with the "logout" marker and the address and
                // account read before the task ran.
                NavUtils.navigateUpTo(SettingsActivity.this, intent);
            }
        });
        // Runs on the thread pool executor, so it does not queue behind other AsyncTasks on the
        // default serial executor.
        mLogoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mProgressDialog.show();
    }

    private int getTitleResId(){
        int titleResId = R.string.settings;
        // Only 7-inch tablets use the attached fragment's title, and only when that fragment
        // implements IfTitleFragment; a returned id of 0 or less falls back to the settings title.
        if (DeviceUtil.is7inchTablet(this)) {
            if(mTarget instanceof IfTitleFragment) {
                titleResId = ((IfTitleFragment) mTarget).getTitleResId();
                if (titleResId <= 0) {
                    titleResId = R.string.settings;
                }
            }
        }
        return titleResId;
    }
}
