/*
 * Keeps one process-wide NotificationHelper that posts caller-built notifications on a single
 * fixed channel. The first getInstance call looks up the system NotificationManager and registers
 * the channel. Later calls return the same object and ignore their Context argument. Before
 * posting, showNotification stamps the channel ID and the auto-cancel flag onto the caller's
 * builder, so callers need not set either one.
 */
package com.zalvono.sylibx.sycertificatemanager.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * The channel is registered under this ID, and createNotification puts the same ID on every
     * builder, so the two must stay equal.
     */
    private final static String CHANNEL_ID = "synology_notification_channel";
    private final static String CHANNEl_NAME = "synology_notification_channel_name";

    private final NotificationManager mNotificationManager;
    private static NotificationHelper instance = null;

    private NotificationHelper(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannelAfterOreo();
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot both create
     * an instance. Only the Context from the first call is ever used.
     */
    public synchronized static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * - Notification channel is only necessary on Android 8.0 (Oreo) or above.
     * - Vibration and lights are enabled, no sound is played.
     */
    private void createNotificationChannelAfterOreo() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEl_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        channel.enableLights(true);
        // Passing null for both the sound and its attributes makes the channel silent, while
        // vibration and lights stay on.
        channel.setSound(null, null);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts under notificationId, so reusing an ID replaces the notification already shown with
     * that ID. Nothing is posted when the system service lookup returned null.
     */
    public void showNotification(NotificationCompat.Builder builder, int notificationId) {
        final Notification notification = createNotification(builder);
        if (mNotificationManager != null && notification != null) {
            mNotificationManager.notify(notificationId, notification);
        }
    }

    /**
     * @param builder Customize the notification as you want.
     * @return the built notification on the library channel, cancelled when tapped
     */
    private Notification createNotification(NotificationCompat.Builder builder) {
        // setChannelId changes the caller's builder itself, so a builder that is reused later
        // keeps this channel.
        builder.setChannelId(CHANNEL_ID);
        final Notification notification = builder.build();
        // The flag is OR-ed in after build, so any flags the builder already set are kept.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }
}
