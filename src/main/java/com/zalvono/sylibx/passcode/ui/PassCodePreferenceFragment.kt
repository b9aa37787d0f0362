/*
 * Shows the passcode settings and keeps their visibility in step with whether a passcode is
 * enabled. onCreate caches four preferences, wires listeners and registers on the default shared
 * preferences, which onDestroy undoes. updateUI then adds or removes the change, expiration and
 * biometric entries. Tapping the enable switch does not store a value: onPreferenceChange opens
 * the passcode activity with TURN_ON or TURN_OFF and rejects the change. The switch is set from
 * PassCodeSettings.passCodeEnable when a "passcode_enable" shared-preference change triggers
 * updateUI. Expiration changes rewrite that entry's summary.
 */
package com.zalvono.sylibx.passcode.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.TwoStatePreference
import com.zalvono.sylibx.passcode.R
import com.zalvono.sylibx.passcode.utils.PassCodeSettings
import com.zalvono.sylibx.passcode.utils.PassCodeUtils
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction
import com.zalvono.sylibx.ui.style.InsetsHelper.applyWindowInsets

class PassCodePreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private var prefPassCodeEnable: TwoStatePreference? = null

    private var prefPassCodeChange: Preference? = null

    private var prefPassCodeExpiration: ListPreference? = null

    private var prefBiometricEnable: TwoStatePreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a host activity nothing is wired and updateUI is skipped. onCreatePreferences
        // has already run inside super.onCreate, so findPreference works from here.
        val context = activity ?: return

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this)
        // References are cached because setOtherPreferences removes these entries from the screen,
        // after which findPreference cannot return them; the cached objects can be added back.
        prefPassCodeEnable = findPreference<TwoStatePreference>("passcode_enable")?.also {
            it.onPreferenceChangeListener = this
        }

        prefPassCodeChange = findPreference<Preference>("passcode_change")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The return value of openPassCodeActivity becomes the click listener's handled
                // flag.
                PassCodeUtils.openPassCodeActivity(context, PassCodeActivity.Actions.EDIT_OLD_PASS_CODE)
            }
        }

        prefPassCodeExpiration = findPreference<ListPreference>("passcode_expiration")?.apply {
            summary = entry // show current expiration time in summary
            onPreferenceChangeListener = this@PassCodePreferenceFragment
        }

        prefBiometricEnable = findPreference<TwoStatePreference>("passcode_fingerprint_enable")?.apply {
            summary = getString(R.string.passcode_use_biometric_to_unlock, getString(R.string.app_name))
        }

        updateUI()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // apply bottom and horizontal insets handling to the preference list
        listView.applyWindowInsets(Direction.BOTTOM or Direction.HORIZONTAL)
    }

    fun promoteBiometricUnlock() {
        // This searches the current screen rather than using prefBiometricEnable, so nothing is
        // offered while the biometric entry is removed. Choosing enable checks the switch; the
        // other button leaves it off.
        preferenceScreen.findPreference<TwoStatePreference>("passcode_fingerprint_enable")?.also {
            if (!it.isChecked) {
                val context = it.context
                val title = getString(R.string.passcode_allow_biometrics_unlock_title)
                val message = getString(R.string.passcode_allow_biometrics_unlock_message, getString(R.string.app_name))
                AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.passcode_enable) { _, _ -> it.isChecked = true }
                        .setNegativeButton(R.string.passcode_dont_allow, null)
                        .create()
                        .show()
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_configure_passcode, rootKey)
    }

    override fun onResume() {
        super.onResume()
        // Only the biometric entry is re-evaluated on resume; the change and expiration entries
        // follow updateUI.
        checkFingerprintVisible()
    }

    private fun checkFingerprintVisible() {
        val preferenceScreen = preferenceScreen
        val enabled = PassCodeSettings.passCodeEnable
        setFingerprintPreferences(preferenceScreen, enabled && PassCodeUtils.isSupportBiometric())
    }

    override fun onDestroy() {
        super.onDestroy()

        val context = activity

        if (context != null) {
            // Pairs with the registration in onCreate.
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    private fun updateUI() {
        val preferenceScreen = preferenceScreen
        val enabled = PassCodeSettings.passCodeEnable

        prefPassCodeEnable?.run {
            isChecked = enabled
        }
        // Example: passcode off removes the change, expiration and biometric entries; passcode on
        // without biometric support shows change and expiration and removes biometric.
        setOtherPreferences(preferenceScreen, enabled)
    }

    private fun setOtherPreferences(screen: PreferenceScreen, show: Boolean) {
        prefPassCodeChange?.run {
            if (show) {
                screen.addPreference(this)
            } else {
                screen.removePreference(this)
            }
        }

        prefPassCodeExpiration?.run {
            if (show) {
                screen.addPreference(this)
            } else {
                screen.removePreference(this)
            }
        }

        setFingerprintPreferences(screen, show && PassCodeUtils.isSupportBiometric())
    }

    private fun setFingerprintPreferences(screen: PreferenceScreen, show: Boolean) {
        prefBiometricEnable?.run {
            if (show) {
                screen.addPreference(this)
            } else {
                screen.removePreference(this)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // The screen refreshes only when the stored "passcode_enable" key changes, not when the
        // switch is tapped.
        if ("passcode_enable" == key) {
            updateUI()
        }
    }

    /**
     * Turn on or off passcode when clicked on passcodeEnable preference.
     */
    private fun onPassCodeEnableClick(): Boolean {
        // 1. passcode is enabled, click to disable
        val actions = if (PassCodeSettings.passCodeEnable) {
            PassCodeActivity.Actions.TURN_OFF
        }
        // 2. passcode is not enabled, click to enable
        else {
            PassCodeActivity.Actions.TURN_ON
        }

        // The caller ignores this result.
        return PassCodeUtils.openPassCodeActivity(activity, actions)
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        var updateUi = true
        when (preference) {
            is ListPreference -> {
                // The new value is mapped to its index among the entry values, and the entry label
                // at that index becomes the summary. Returning true lets the list store the value.
                val index = preference.findIndexOfValue(newValue as String?)
                preference.setSummary(preference.entries[index])
            }
            else -> {
                // Any other preference using this listener is the enable switch. Returning false
                // rejects the toggle, so its checked state stays until updateUI sets it.
                onPassCodeEnableClick()
                updateUi = false
            }
        }
        return updateUi
    }

    companion object {
        /**
         * The activity uses this tag both to find an existing instance and to register the one it
         * adds.
         */
        const val TAG = "PassCodePreferenceFragment"
    }


}
