package com.zalvono.dsnote.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.util.Calendar;

/**
 * This is for initializing all the TODO alarms after system boot-up.
 * */

public class AlarmInitReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmInitReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Update notification when boot up");
        // Any other action, or a null intent, is ignored after the log line.
        if(intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Cursor cursor = null;
            try {
                // A null projection returns every column, and getColumnIndex below finds the three
                // needed columns by name.
                cursor = context.getContentResolver().query(TodoProvider.CONTENT_URI_TODOS, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Utils.updateTodoReminderNotification(context,
                                cursor.getString(cursor.getColumnIndex("object_id")),
                                cursor.getLong(cursor.getColumnIndex("due_date")),
                                cursor.getLong(cursor.getColumnIndex("reminder_offset")));
                    }
                }
            } finally {
                // Sits in finally so the cursor is released even if a notification update throws
                // partway through the rows.
                IOUtils.closeSilently(cursor);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("todo_overdue_enable", false)) {
                // Only the hour and minute of the stored timestamp are used; its date part is
                // discarded. With nothing stored, the Common default applies.
                long timestamp = prefs.getLong("todo_overdue_time", Common.NINE_OCLOCK_TIME_IN_MILLIS);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                Utils.updateTodoOverdueNotification(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
        }
    }
}
