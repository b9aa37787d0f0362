/*
 * Drives the web clipper settings screen from pref_clipper. ClipperPrefUtils keeps the
 * retrieve-type and target-notebook list preferences showing their current choice. The notebook
 * choices are fetched again each time the screen resumes. onResume depends on mClipperPrefUtils
 * and mNotebookPref, which onCreate creates.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.utils.ClipperPrefUtils;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

public class PrefsClipperFragment extends PreferenceFragment
		implements IfTitleFragment{

	private SharedPreferences mPrefs;
	private ClipperPrefUtils mClipperPrefUtils;
	private ListPreference mRetrievePref;
	private ListPreference mNotebookPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.pref_clipper);
		
		Activity activity = getActivity();
		Context context = activity.getBaseContext();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mClipperPrefUtils = new ClipperPrefUtils(context);

		// clipper_retrieve_type
		mRetrievePref = (ListPreference) findPreference("clipper_retrieve_type");
		// Refreshes the display with the incoming value; returning true lets the preference store
		// it.
		mRetrievePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String type = (String) newValue;
				mClipperPrefUtils.updateRetrieveView(mRetrievePref, type);
				return true;
			}
		});
		// Falls back to "simplified" when the key was never saved, so the summary is set on first
		// open too.
		String type = mPrefs.getString("clipper_retrieve_type", 
				"simplified");
		mClipperPrefUtils.updateRetrieveView(mRetrievePref, type);

		// clipper_selected_notebook
		mNotebookPref = (ListPreference) findPreference("clipper_selected_notebook");
		mNotebookPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String notebookId = (String) newValue;
				mClipperPrefUtils.updateNotebookView(mNotebookPref, notebookId);
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		// Notebook choices are fetched on every resume rather than once in onCreate, so each
		// return to this screen reloads them.
		super.onResume();

		// update notebook list
		mClipperPrefUtils.fetchNotebooks(getActivity(), mNotebookPref);
	}

	@Override
	public int getTitleResId() {
		return R.string.clipper_setting;
	}
}
