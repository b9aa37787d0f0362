/*
 * Settings screen with a single export action: it loads pref_export and calls
 * ExportPrefUtils.export when the "export_notebook" entry is tapped.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.utils.ExportPrefUtils;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

public class PrefsExportFragment extends PreferenceFragment
		implements IfTitleFragment{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref_export);

		Activity activity = getActivity();

		// Declared final so the anonymous click listener can capture it; it is built with the
		// hosting activity.
		final ExportPrefUtils exportPrefUtils = new ExportPrefUtils(activity);

		Preference exportPref = findPreference("export_notebook");
		exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				exportPrefUtils.export();
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	@Override
	public int getTitleResId() {
		return R.string.export;
	}
}
