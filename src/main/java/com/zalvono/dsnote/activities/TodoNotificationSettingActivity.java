package com.zalvono.dsnote.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.TimePickerDialogFragment;
import com.zalvono.dsnote.migration.util.DataMigrateHelper;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.views.TwoRowItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Settings screen for the overdue to-do notification
 */
public class TodoNotificationSettingActivity extends AppCompatActivity implements TimePickerDialogFragment.Callbacks {

    private SharedPreferences mPrefs;
    private SwitchCompat mEnableSwitch;
    private TwoRowItem mTimeItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, and the insets are applied only after
        // setContentView, because they need the content view to exist.
        EdgeToEdgeHelper.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_todo_notification);
        EdgeToEdgeHelper.applyToContentView(this);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        mEnableSwitch = findViewById(R.id.enable);
        mTimeItem = findViewById(R.id.time);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.navi_back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The switch has already toggled when the click fires, so isChecked gives the new state.
        // The flag is saved with apply, which updates the in-memory preferences at once, so
        // triggerNotification then reads the new value.
        mEnableSwitch.setOnClickListener(v -> {
            boolean enable = mEnableSwitch.isChecked();
            updateEnableSwitch(enable);
            mPrefs.edit().putBoolean("todo_overdue_enable", enable).apply();
            triggerNotification();
        });
        mTimeItem.setOnClickListener(view -> {
            // The picker opens on the stored hour and minute; the date part of the stored value is
            // ignored.
            long time = mPrefs.getLong("todo_overdue_time", 1000L * 60L * 60L * 9L);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            TimePickerDialogFragment.newInstance(calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE))
                    .show(getSupportFragmentManager(), TimePickerDialogFragment.TAG);
        });

        // The initial UI comes from the saved preferences; nothing is scheduled just by opening
        // the screen.
        updateEnableSwitch(mPrefs.getBoolean("todo_overdue_enable", false));
        updateTimeView(mPrefs.getLong("todo_overdue_time", 1000L * 60L * 60L * 9L));
    }

    @Override
    protected void onResume() {
        super.onResume();

        DataMigrateHelper.checkNeedDataMigration(this, false);
    }

    /**
     * Disabling also makes the time row unclickable, so the picker cannot be opened while the
     * notification is off.
     */
    private void updateEnableSwitch(boolean enable) {
        mEnableSwitch.setChecked(enable);
        mTimeItem.setEnabled(enable);
        mTimeItem.setClickable(enable);
    }

    /**
     * Builds today's date at the chosen hour and minute, keeping the current seconds and
     * milliseconds. For example, picking 7 and 30 gives today at 07:30 plus the current seconds,
     * and that full value is what gets stored.
     */
    private long updateTimeView(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        long time = calendar.getTimeInMillis();
        updateTimeView(time);
        return time;
    }

    private void updateTimeView(long time) {
        // Shows the time in the 24-hour "HH:mm" form, for example 07:05.
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mTimeItem.setInfo(formatter.format(new Date(time)));
    }

    /**
     * Reads both values back from preferences instead of taking parameters, so it can run right
     * after either one is saved.
     */
    private void triggerNotification() {
        boolean enable = mPrefs.getBoolean("todo_overdue_enable", false);
        long time = mPrefs.getLong("todo_overdue_time", 1000L * 60L * 60L * 9L);
        if (enable) {
            updateNotification(time);
        } else {
            Utils.cancelTodoOverdueNotification(this);
        }
    }

    /**
     * Only the hour and minute are passed on; Utils does the scheduling.
     */
    private void updateNotification(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Utils.updateTodoOverdueNotification(this, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    @Override
    public void onTimeSet(int hour, int minute) {
        final long time = updateTimeView(hour, minute);
        mPrefs.edit().putLong("todo_overdue_time", time).apply();
        updateNotification(time);
    }
}
