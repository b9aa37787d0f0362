package com.zalvono.dsnote.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrefsTodoFragment extends PreferenceFragment
		implements IfTitleFragment{
	
	private SharedPreferences mPrefs;
	private ListPreference mDefaultDueDatePref;
	private Preference mOverdueNotificationPref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.pref_todo);
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mDefaultDueDatePref = (ListPreference) findPreference("todo_default_due_date");
		
		mDefaultDueDatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String duedateType = (String)newValue;
				updateDefaultDueDateView(duedateType);
				return true;
			}
		});
		
		// Falls back to "off" when the key was never saved.
		String dueDate = mPrefs.getString("todo_default_due_date", "off");
		updateDefaultDueDateView(dueDate);

		mOverdueNotificationPref = findPreference("overdue_notification");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Guards the case where the layout has no "overdue_notification" entry.
		if(mOverdueNotificationPref != null) {
			boolean overdueNotificationEnabled = mPrefs.getBoolean("todo_overdue_enable", false);

			if(overdueNotificationEnabled) {
				// Stored as milliseconds; only the hour and minute are shown, in the device's time
				// zone, after the "everyday" string.
				long overdueNotificationTime = mPrefs.getLong("todo_overdue_time", Common.NINE_OCLOCK_TIME_IN_MILLIS); // Default: 9:00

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

	private void updateDefaultDueDateView(String duedateType) {
		// A value that matches no case leaves the previous summary in place, but it is still saved
		// below.
		switch(duedateType) {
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
		// Saves at once, including the "off" fallback on first open, so the key exists afterwards;
		// apply writes to disk in the background.
		mPrefs.edit().putString("todo_default_due_date", duedateType).apply();
	}
	
	@Override
	public int getTitleResId() {
		return R.string.todo_settings;
	}

}
