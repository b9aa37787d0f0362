/*
 * Passcode settings screen that only loads pref_security, so all of its entries and behaviour come
 * from that XML.
 */
package com.zalvono.dsnote.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.zalvono.dsnote.R;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

public class PrefsSecurityFragment extends PreferenceFragment
		implements IfTitleFragment{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref_security);
	}

	@Override
	public int getTitleResId() {
		return R.string.str_configure_passcode;
	}
}
