/*
 * Shows the passcode settings screen from an XML resource and keeps it in step with the stored
 * enable flag. Clicking the enable row opens the passcode activity in create mode when the flag is
 * off and close mode when on, and the change row opens change mode. The passcode activity itself
 * writes the flag, so the fragment listens to SharedPreferences and refreshes titles and enabled
 * states when that key changes. The listener is registered in onCreate and removed in onDestroy.
 * The fingerprint row is shown or removed on each resume depending on device support.
 */
package com.zalvono.sylib.passcode;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zalvono.sylib.passcode.fingerprint.DummyFingerprintHelper;
import com.zalvono.sylib.passcode.fingerprint.FingerprintHelper;
import com.zalvono.sylib.passcode.fingerprint.FingerprintHelperInterface;

public class PasscodePreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = PasscodePreferenceFragment.class.getSimpleName();
    private Preference mPasswordEnablePreference;
    private Preference mPasswordChangePreference;
    private ListPreference prefPasscodeExpiration;

    private CheckBoxPreference mFingerPrintEnablePreference;
    private FingerprintHelperInterface mFingerprintHelperInterface;

    public static final String KEY_PASSCODE_CHANGE = "passcode_change";

    public PasscodePreferenceFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fingerprint APIs exist from API 23 (Android 6.0), so older devices get the dummy helper
        // instead.
        if (Build.VERSION.SDK_INT >= 23) {
            mFingerprintHelperInterface = new FingerprintHelper(getActivity());
        } else {
            mFingerprintHelperInterface = new DummyFingerprintHelper();
        }
        addPreferencesFromResource(R.xml.preference_configure_passcode);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        // Flag is read now but applied only at the end, once every preference updateUI touches has
        // been looked up.
        boolean passcode_enable = PasscodeCommon.getPasscodeEnable(getActivity());
        mPasswordEnablePreference = findPreference(PasscodeCommon.KEY_PASSCODE_ENABLE);
        mPasswordEnablePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return onPasscodeEnableClick();
            }
        });
        if (PasscodeCommon.isNeedPasscodeSummary(getActivity())) {
            mPasswordEnablePreference.setSummary(R.string.str_open_passcode_summary);
        }


        mPasswordChangePreference = findPreference(KEY_PASSCODE_CHANGE);
        mPasswordChangePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return onPasscodeChangeClick();
            }
        });

        prefPasscodeExpiration = (ListPreference) findPreference(PasscodeCommon.PREFERENCE_PASSCODE_EXPIRATION);
        // Shows the label of the currently stored value rather than the raw value; later changes
        // are kept in sync by onPreferenceChange.
        prefPasscodeExpiration.setSummary(prefPasscodeExpiration.getEntry());
        prefPasscodeExpiration.setOnPreferenceChangeListener(this);

        mFingerPrintEnablePreference = (CheckBoxPreference) findPreference(PasscodeCommon.KEY_FINGERPRINT_ENABLE);
        mFingerPrintEnablePreference.setOnPreferenceChangeListener(this);
        String appName = getString(R.string.app_name);
        // The string resource holds a "[__APP__]" placeholder that is swapped for the app name.
        String summary = getString(R.string.use_fingerprint_to_unlock).replace("[__APP__]", appName);
        mFingerPrintEnablePreference.setSummary(summary);

        updateUI(passcode_enable);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen screen = getPreferenceScreen();
        // Support is checked on every resume, not once in onCreate, so the row reflects the device
        // state each time the screen comes back.
        if (!mFingerprintHelperInterface.isSupportFingerprint()) {
            screen.removePreference(mFingerPrintEnablePreference);
        } else {
            screen.addPreference(mFingerPrintEnablePreference);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so no callbacks reach the fragment after it is
        // destroyed.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Title switches between open and close wording, and the dependent rows are usable only while
     * a passcode is on.
     */
    private void updateUI(boolean passcode_enable) {
        mPasswordEnablePreference.setTitle(passcode_enable ? R.string.str_close_passcode : R.string.str_open_passcode);
        mPasswordChangePreference.setEnabled(passcode_enable);
        prefPasscodeExpiration.setEnabled(passcode_enable);
        mFingerPrintEnablePreference.setEnabled(passcode_enable);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the enable flag drives the UI here; other keys are handled by their own
        // preferences.
        if (key.equals(PasscodeCommon.KEY_PASSCODE_ENABLE)) {
            boolean passcode_enable = sharedPreferences.getBoolean(key, false);
            updateUI(passcode_enable);
        }
    }

    private boolean onPasscodeEnableClick() {
        // Flag is read at click time instead of cached, so it reflects changes the passcode
        // activity made since onCreate.
        boolean nowValue = PasscodeCommon.getPasscodeEnable(getActivity());
        // Passcode activity type: 3 to turn the passcode off, 1 to create one
        int type = nowValue ? 3 : 1;
        // Returns false when the activity could not be started, reported as the click not being
        // handled.
        return PasscodeCommon.openPasscodeActivity(getActivity(), type);
    }

    private boolean onPasscodeChangeClick() {
        // Type 4 asks the passcode activity for the change-passcode flow.
        return PasscodeCommon.openPasscodeActivity(getActivity(), 4);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The fingerprint checkbox also uses this listener but is not a ListPreference, so it
        // passes straight through.
        if (preference instanceof ListPreference) {
            ListPreference pref = (ListPreference) preference;
            // Summary becomes the label at the new value's index, e.g. choosing a value at index 2
            // shows entries[2].
            pref.setSummary(pref.getEntries()[pref.findIndexOfValue((String) newValue)]);
        }
        // Returning true lets the new value be saved.
        return true;
    }

}
