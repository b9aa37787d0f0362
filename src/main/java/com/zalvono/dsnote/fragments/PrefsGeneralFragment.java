/*
 * Runs the general settings screen. The host activity shows and picks the default font size
 * through Callbacks, and this fragment manages the attachment full-text search checkbox. onAttach
 * requires a host that implements Callbacks, because onCreate calls it straight away to set the
 * font size summary. The checkbox is removed unless the server supports the note API at version 4
 * and the stored ns_enable_attachment_text_search flag is true. Turning the checkbox on starts an
 * attachment update and then a pull sync.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.services.FullTextSearchService;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

public class PrefsGeneralFragment extends PreferenceFragment
		implements IfTitleFragment{

	private static final String TAG = PrefsGeneralFragment.class.getSimpleName();

	private Callbacks mCallbacks;

	public interface Callbacks {
		void updateDefaultFontSizeSummary(SharedPreferences prefs,
		                                  Preference defaultFontSizePref,
		                                  String cssSize);

		void showFontSizeChooser(Context context,
		                         SharedPreferences prefs,
		                         Preference defaultFontSizePref);
	}

	public static final String PREF_GENERAL = "general";
	public static final String PREF_ENABLE_ATTACH_SEARCH = "enable_attachment_text_search";

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment.
	 */
	public PrefsGeneralFragment(){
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

		addPreferencesFromResource(R.xml.pref_general);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// default_font_size
		final Preference defaultFontSizePref = findPreference("default_font_size");
		defaultFontSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mCallbacks.showFontSizeChooser(getActivity(), prefs, defaultFontSizePref);
				// Returns false, so the click is not consumed and the preference's own click
				// handling still runs.
				return false;
			}
		});
		// Uses "syno-fontsize-x-small" when nothing is stored yet.
		String cssSize = prefs.getString("default_font_size", "syno-fontsize-x-small");
		mCallbacks.updateDefaultFontSizeSummary(prefs, defaultFontSizePref, cssSize);

		PreferenceScreen generalPref = (PreferenceScreen) findPreference(PREF_GENERAL);
		CheckBoxPreference attachSearchPref = (CheckBoxPreference) findPreference(PREF_ENABLE_ATTACH_SEARCH);

		attachSearchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only switching on starts work; switching off just lets the new false value be
				// stored.
				boolean toChecked = (Boolean)newValue;

				if(toChecked) {
					// The attachment update service is started before the pull sync, and both go
					// through ServiceHelper.
					Intent updateAttachments = new Intent(getActivity(), FullTextSearchService.class);
					updateAttachments.setAction("update_attachments");
					ServiceHelper.startService(getActivity(), updateAttachments);

					Intent syncIntent = new Intent(getActivity(), SyncService.class);
					syncIntent.putExtra("action", SyncService.Action.PULL);
					ServiceHelper.startService(getActivity(), syncIntent);
				}
				return true;
			}
		});

		// If the server supports version 4 but the stored flag is false, the checkbox is removed;
		// without version 4 support it is removed whatever the flag says.
		if(NetUtils.supportApi(getActivity(), "SYNO.NoteStation.Note", 4)){
			// support ns's setting
			boolean nsEnableAttachSearch = PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("ns_enable_attachment_text_search", false);
			if(!nsEnableAttachSearch) {
				generalPref.removePreference(attachSearchPref);
			}
		}
		else {
			generalPref.removePreference(attachSearchPref);
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.general_settings;
	}

}
