/*
 * Starts the app's services in the foreground, promotes them to foreground, and stops them, using
 * one low-importance notification channel. startService starts the service, and the service then
 * calls startSelfForeground. That call builds its notification through getServiceNotification,
 * which also creates the shared channel. notifyFgsTimeout posts to that same channel, so the
 * channel must already exist for its notification to show. A fixed id lets
 * cancelFgsTimeoutNotification remove the notification that notifyFgsTimeout posted.
 */
package com.zalvono.dsnote.utils

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.annotation.StringRes
import com.zalvono.dsnote.R
import com.zalvono.dsnote.activities.SplashActivity
import com.zalvono.sylibx.applog.core.SyLog

object ServiceHelper {
    private const val SERVICE_NOTIFICATION_CHANNEL = "dsnote_services"

    /**
     * The hash of a fixed string gives the same int id on every call, so notify and cancel always
     * refer to the same notification.
     */
    private val FGS_TIMEOUT_NOTIFICATION_ID = ("fgs-timeout-").hashCode()

    /**
     * Start a service properly.
     * For Android S and onwards, an app is not allowed to start a foreground service while it is in the
     * background. Catch [ForegroundServiceStartNotAllowedException] to check if the service is started normally.
     *
     * @param context a valid [Context] object
     * @param intent [Intent] to start the specific service
     * @return `true` if the service started normally.
     */
    @JvmStatic
    fun startService(context: Context, intent: Intent): Boolean {
        // From S onward the start is refused while the app is in the background; that case is
        // caught and reported as false instead of thrown.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                context.startForegroundService(intent)
                return true
            } catch (e: ForegroundServiceStartNotAllowedException) {
                // The new RuntimeException is not thrown; it only records the caller's stack trace
                // in the log.
                SyLog.d("Start service in background", RuntimeException())
                return false
            }
        } else {
            context.startForegroundService(intent)
            return true
        }
    }

    /**
     * Both Type values post their notification under this single id.
     */
    const val SYNC_FOREGROUND_SERVICE_ID = 1

    /**
     * Each type supplies the notification text shown while its service runs.
     */
    enum class Type(@get:StringRes val stringResourceId: Int) {
        SYNC(R.string.notification_notes_syncing), CLIPPER(R.string.notification_web_clipping);
    }

    @JvmStatic
    fun startSelfForeground(service: Service, type: Type) {
        try {
            // From UPSIDE_DOWN_CAKE onward, startForeground takes an explicit foreground service
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val foregroundServiceType = getForegroundType(type)
                service.startForeground(
                    SYNC_FOREGROUND_SERVICE_ID,
                    getServiceNotification(service, type.stringResourceId),
                    foregroundServiceType
                )
            } else {
                service.startForeground(
                    SYNC_FOREGROUND_SERVICE_ID,
                    getServiceNotification(service, type.stringResourceId)
                )
            }
        } catch (e: IllegalStateException) {
            // If the platform rejects the promotion with IllegalStateException, the service stops
            // itself instead of running without a foreground notification.
            service.stopSelf()
        }
    }

    /**
     * Both types currently map to the data-sync foreground type.
     */
    private fun getForegroundType(type: Type): Int = when (type) {
        Type.SYNC -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        Type.CLIPPER -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    }

    @JvmStatic
    fun stopSelfForeground(service: Service) {
        // Passing true removes the notification before the service is stopped.
        service.stopForeground(true)
        service.stopSelf()
    }

    @JvmStatic
    fun notifyFgsTimeout(context: Context) {
        val appContext = context.applicationContext
        val launchIntent = Intent(appContext, SplashActivity::class.java).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            // NEW_TASK is needed to start an activity from the application context, and
            // RESET_TASK_IF_NEEDED brings an existing task forward the way a launcher tap does.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls update one PendingIntent.
        // FLAG_IMMUTABLE keeps its intent from being changed when the notification fires.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(appContext, SERVICE_NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(appContext.getString(R.string.app_name))
            .setContentText(appContext.getString(R.string.notify_fgs_timeout))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Auto-cancel clears the notification when it is tapped; otherwise it stays until
        // cancelFgsTimeoutNotification removes it.
        appContext.getSystemService(NotificationManager::class.java)
            .notify(FGS_TIMEOUT_NOTIFICATION_ID, notification)
    }

    @JvmStatic
    fun cancelFgsTimeoutNotification(context: Context) {
        context.applicationContext.getSystemService(NotificationManager::class.java)
            .cancel(FGS_TIMEOUT_NOTIFICATION_ID)
    }

    @JvmStatic
    fun getServiceNotification(context: Context, @StringRes textResId: Int): Notification {
        val appContext = context.applicationContext
        // The channel is rebuilt on every call. Creating a channel whose id already exists does
        // not reset settings such as its importance, so repeated calls are harmless. Vibration,
        // lights, badge and sound are all turned off so the ongoing notification stays quiet.
        val serviceNotificationChannel = NotificationChannel(
            SERVICE_NOTIFICATION_CHANNEL,
            appContext.getString(R.string.notification_service_channel_name),
            NotificationManager.IMPORTANCE_LOW)
        serviceNotificationChannel.enableVibration(false)
        serviceNotificationChannel.enableLights(false)
        serviceNotificationChannel.setShowBadge(false)
        serviceNotificationChannel.setSound(null, null)

        appContext.getSystemService(NotificationManager::class.java).createNotificationChannel(serviceNotificationChannel)

        return Notification.Builder(appContext, SERVICE_NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(appContext.getString(R.string.app_name))
            .setContentText(appContext.getString(textResId))
            .build()
    }
}
