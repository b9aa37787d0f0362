/*
 * Shows the login details: server address, account and app version as summaries, and a logout
 * entry that hands off to the host's logoutWithConfirm. Summaries and the listener are set in
 * onResume, so they are refreshed each time the screen comes back. onAttach requires a host that
 * implements Callbacks.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

import java.util.Locale;

public class PrefsInfoFragment extends PreferenceFragment
	implements IfTitleFragment{
	private static final String TAG = PrefsInfoFragment.class.getSimpleName();

	private Callbacks mCallbacks;

	public interface Callbacks {
		void logoutWithConfirm();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that we are currently attached to an activity that
		// implements its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + TAG + ".Callbacks");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref_login_info);
	}

	@Override
	public void onResume() {
		super.onResume();

		PreferenceScreen addressPref = (PreferenceScreen) findPreference("ds_address");
		PreferenceScreen accountPref = (PreferenceScreen) findPreference("account");
		PreferenceScreen versionPref = (PreferenceScreen) findPreference("version");
		Preference logoutPref = findPreference("logout");
		
		String address = NetUtils.getAddress(getActivity());
		String account = NetUtils.getAccount(getActivity());
		
		addressPref.setSummary(address);
		accountPref.setSummary(account);
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// The version name plus a code padded to three digits; name "2.1" and code 7 give
			// "2.1-007", and codes above 999 print in full.
			String version = String.format(Locale.getDefault(), "%s-%03d", 
					pInfo.versionName, pInfo.versionCode);
			versionPref.setSummary(version);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the summary is left blank.
			Log.e(TAG, "Fetch Package information failed");
			versionPref.setSummary("");
		}
		
		// Set on every resume, each time replacing the previous listener.
		logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mCallbacks.logoutWithConfirm();
				return true;
			}
		});
	}

	@Override
	public int getTitleResId() {
		return R.string.setting_login_information;
	}
}
