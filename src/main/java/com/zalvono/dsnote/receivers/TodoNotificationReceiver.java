package com.zalvono.dsnote.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.Locale;

public class TodoNotificationReceiver extends WakefulBroadcastReceiver {
    private final static String TAG = TodoNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "overdue")) {
            notifyOverdue(context);
        } else {
            notifyReminder(context, intent.getExtras().getString("todoId"));
        }
    }

    private void notifyOverdue(Context context) {
        Cursor cursor = null;
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the alert fires,
            // and ON_AFTER_RELEASE keeps it lit a little longer after release.
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    TAG);
            wl.acquire();

            // Due dates are compared as integers because the bound values arrive as strings; -1
            // marks items to skip. Sorting oldest first puts the longest-overdue items at the top
            // of the inbox list.
            cursor = context.getContentResolver().query(TodoProvider.CONTENT_URI_TODOS, null, "done is 0 and cast(due_date as integer) != ? and cast(due_date as integer) < ? ",
                    new String[]{Long.toString(-1L), Long.toString(Utils.getTodayTime())}, "due_date asc ");
            if (cursor == null) {
                return;
            }
            // An empty result posts nothing, so any earlier overdue notification stays as it was.
            if (cursor.getCount() <= 0) {
                Log.e(TAG, "no overdue tasks");
                return;
            }
            // Create an explicit intent for an Activity in your app
            Intent intentMain = new Intent(context, MainActivity.class);
            // SINGLE_TOP with the "overdue" action lets a running MainActivity get the tap as a
            // new intent instead of starting another copy.
            intentMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentMain.setAction("overdue");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Common.TODO_OVERDUE_REQUEST_CODE, intentMain,
                    PendingIntent.FLAG_IMMUTABLE);
            String title = context.getString(R.string.overdue_notification);
            // The count goes into the localized format string, so 3 matching rows yield that
            // string filled with 3.
            String content = String.format(Locale.getDefault(), context.getString(R.string.num_overdue_tasks), cursor.getCount());
            String summary = context.getString(R.string.click_to_check_overdue);

            ArrayList<String> stringArrayList = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Each line reads "<readable due time> - <title>", in the cursor's ascending
                // due-date order.
                String readableTime = Utils.getReadableTime(context, cursor.getLong(cursor.getColumnIndex("due_date")));
                readableTime += (" - " + cursor.getString(cursor.getColumnIndex("title")));
                stringArrayList.add(readableTime);
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Re-creating a channel with an existing id does not reset its settings, so it can run
            // on every delivery.
            NotificationChannel channel = new NotificationChannel("dsnote", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, channel.getId())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent);

            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
            inboxStyle.setBigContentTitle(content);
            inboxStyle.setSummaryText(summary);
            for (String string : stringArrayList) {
                inboxStyle.addLine(string);
            }
            builder.setStyle(inboxStyle);
            Notification notification = builder.build();
            // AUTO_CANCEL dismisses the notification on tap. ONLY_ALERT_ONCE stops a repost under
            // the same id from sounding again while it is still shown.
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
            notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            // The fixed id 2048 means each overdue run replaces the previous summary instead of
            // adding another.
            manager.notify(2048, notification);
        } finally {
            // The wake lock is released here so that every exit path drops it, including the early
            // returns.
            if (wl != null) {
                wl.release();
            }
            IOUtils.closeSilently(cursor);
        }
    }

    private void notifyReminder(Context context, String id) {
        // A missing or empty id stops before the wake lock is taken.
        if (TextUtils.isEmpty(id)) {
            Log.e(TAG, "empty todoId");
            return;
        }

        Cursor cursor = null;
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    TAG);
            wl.acquire();

            // The item is looked up by appending its id to the collection URI, so at most one row
            // is expected.
            Uri queryUri = Uri.parse(TodoProvider.CONTENT_URI_TODOS + "/" + id);
            cursor = context.getContentResolver().query(queryUri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String title = cursor.getString(cursor.getColumnIndex("title"));
            long dueDate = cursor.getLong(cursor.getColumnIndex("due_date"));
            int notificationId = id.hashCode();
            // Create an explicit intent for an Activity in your app
            Intent intentMain = new Intent(context, MainActivity.class);
            intentMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentMain.putExtra("notification", true);
            intentMain.putExtra("todoId", id);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intentMain,
                    PendingIntent.FLAG_IMMUTABLE);
            // The reminder body is only the due time; the item title is the notification title.
            String content = Utils.getReadableTime(context, dueDate);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("dsnote", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, channel.getId())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent);
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
            notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            manager.notify(notificationId, notification);
        } finally {
            if (wl != null) {
                wl.release();
            }
            IOUtils.closeSilently(cursor);
        }
    }
}
