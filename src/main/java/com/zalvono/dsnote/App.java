/*
 * Application entry point that configures process-wide services when the app starts and tracks
 * when the app goes to the background or returns. onCreate runs the setup in a fixed sequence:
 * theme and insets, data migration, consent-gated usage collection, logging and key store, cookie
 * and trust-device migration, relay endpoints, then the passcode observer, preference listener,
 * relay receiver and network callback. The passcode observer's foreground callback, the two
 * activity-transition timer methods and the network callback each start SyncService or other work
 * through intents. The static instance set in the constructor backs getContext and getInstance for
 * code that has no Context of its own.
 */
package com.zalvono.dsnote;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.SynoSafeJobIntentService;
import androidx.multidex.MultiDex;

import com.zalvono.dsnote.migration.util.DataMigrateHelper;
import com.zalvono.dsnote.net.CookieFixer;
import com.zalvono.dsnote.receivers.ConnectivityReceiver;
import com.zalvono.dsnote.receivers.NotebookAppWidgetProvider;
import com.zalvono.dsnote.receivers.TodoAppWidgetProvider;
import com.zalvono.dsnote.services.ConnectivityService;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.udc.UDCHelper;
import com.zalvono.dsnote.utils.Constants;
import com.zalvono.dsnote.utils.ContentUtil;
import com.zalvono.dsnote.utils.DBChecker;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.SyncNotifyUtil;
import com.zalvono.dsnote.utils.SynoTrace;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.trustdevice.TrustDeviceManager;
import com.zalvono.sylibx.applog.core.SyLog;
import com.zalvono.sylibx.gdprhelper.AppType;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.sylibx.passcode.PassCodeObserver;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the default SharedPreferences listener, so a change to the passcode setting
 * refreshes both home-screen widgets.
 */
public class App extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "App";
    /**
     * Grace period before the app counts as backgrounded: if stopActivityTransitionTimer runs
     * within these 2000 ms, the pending task is cancelled, so moving from one activity to the next
     * never switches sync to the background period.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * Assigned in the constructor, so it is set before attachBaseContext and onCreate run;
     * getContext dereferences it without a null check.
     */
    private static App sInstance;
    private final BroadcastReceiver mConnectivityReceiver = new ConnectivityReceiver();
    private final AppType mGdprAppType = AppType.forChina(false, R.string.udc_provider_name);
    /**
     * Wall-clock millis written each time the passcode observer reports that the app went to the
     * background.
     */
    public static long lastBackgroundTimestamp;
    /**
     * Set to true by the transition task when the grace period passes, and reset to false by
     * stopActivityTransitionTimer.
     */
    public boolean mWasInBackground;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;

    public App() {
        sInstance = this;
    }

    /**
     * Reads the usage-collection state before GDPRHelper.init and again afterwards, where it is
     * combined with the stored agreement.
     */
    private boolean isLastLaunchUdcEnabled() {
        return UDCHelper.INSTANCE.isEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        EdgeToEdgeHelper.setupCondition();
        EdgeToEdgeHelper.setupDialogInsetsListener(this);
        DataMigrateHelper.init(this);
        // The setter lambda applies the new value, then returns the value read back, so GDPRHelper
        // gets the state actually in effect rather than the requested one.
        GDPRHelper.init(this, mGdprAppType, isLastLaunchUdcEnabled(), context -> UDCHelper.INSTANCE.isEnabled(), enabled -> {
            UDCHelper.INSTANCE.setEnabled(enabled);
            return UDCHelper.INSTANCE.isEnabled();
        });
        // Collection stays on only if it was already enabled and the user agreed; for example,
        // enabled true with agreement false turns it off.
        UDCHelper.INSTANCE.setEnabled(isLastLaunchUdcEnabled() && GDPRHelper.getAgreementInfo(this).isAgreeUdc());

        SyLog.init(this, "DSnote");
        KeyStoreHelper.initDefaultSingleton(this);
        NoteUtils.initNoteUtils(this);
        CookieFixer.fixCookieStore(this);
        TrustDeviceManager.migrateFromHelper(this);

        NetUtils.migrateSettingPrefs(this);
        DBChecker.checkDB(this);

        final String pkgName = this.getPackageName();
        // Registers a relay probe path for the package on both schemes, under the "dsm" key for
        // http and "dsm_https" for https.
        RelayUtil.addRelayInfo(pkgName, "http", new String[]{"dsm"}, new String[]{"/webman/pingpong.cgi"}, null);
        RelayUtil.addRelayInfo(pkgName, "https", new String[]{"dsm_https"}, new String[]{"/webman/pingpong.cgi"}, null);

        // The foreground callback broadcasts UPDATE_RELAY, which the receiver from
        // registerUpdateRelayReceiver picks up; that receiver is registered later in onCreate,
        // before any callback can fire.
        PassCodeObserver.register(this, new PassCodeObserver.AppCallback() {
            @Override
            public void onForeground() {
                SyncNotifyUtil.onAppForeground();
                ServiceHelper.cancelFgsTimeoutNotification(App.this);

                Intent intent = new Intent();
                intent.setAction("com.zalvono.sylib.syhttp3.UPDATE_RELAY");
                sendBroadcast(intent);

                intent = new Intent(getContext(), SyncService.class);
                // A PULL request fetches server changes each time the app comes to the foreground.
                intent.putExtra(Common.ARG_ACTION, SyncService.Action.PULL);
                ServiceHelper.startService(App.this, intent);

                // The size argument equals 100 × 1024 × 1024.
                SyLog.cleanUpLogFiles(104857600L);
                sendUdcNoteStationInfo();
            }

            @Override
            public void onBackground() {
                lastBackgroundTimestamp = System.currentTimeMillis();
            }
        }, new ActivityCallbackImpl());

        ContentUtil.init(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        NetUtils.resetNotePassword(this);
        SynoTrace.initTrace(this);
        registerUpdateRelayReceiver();
        registerNetWorkCallback();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences pref, final String key) {
        // Only the passcode switch matters here; both widget providers get explicit intents, so
        // each redraws under the new lock state.
        if ("passcode_enable".equals(key)) {
            Intent intent = new Intent(App.this, NotebookAppWidgetProvider.class);
            intent.setAction("com.zalvono.dsnote.aciton.NOTEBOOK_APPWIDGET_UPDATE");
            sendBroadcast(intent);

            intent = new Intent(App.this, TodoAppWidgetProvider.class);
            intent.setAction("com.zalvono.dsnote.action.TODO_APPWIDGET_UPDATE");
            sendBroadcast(intent);
        }
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    public static App getInstance() {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed at this point, before onCreate, so classes in secondary dex
        // files can be loaded during startup.
        MultiDex.install(this);
    }

    /**
     * Each call creates a new Timer whose one-shot task runs after 2000 ms; when it fires, it
     * marks the app as backgrounded and asks SyncService to pull on the background base period.
     */
    public void startActivityTransitionTimer() {
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                mWasInBackground = true;
                Intent intent = new Intent(getContext(), SyncService.class);
                intent.putExtra(Common.ARG_ACTION, SyncService.Action.PULL_PERIOD);
                intent.putExtra(Common.ARG_TIME, SyncService.BG_SYNC_BASE_PERIOD);
                ServiceHelper.startService(App.this, intent);
            }
        };

        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * The null checks cover a call made before any timer was started; the foreground period is
     * requested whether or not the task had already fired.
     */
    public void stopActivityTransitionTimer() {
        if (mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
        }

        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }

        mWasInBackground = false;
        Intent intent = new Intent(getContext(), SyncService.class);
        intent.putExtra(Common.ARG_ACTION, SyncService.Action.PULL_PERIOD);
        intent.putExtra(Common.ARG_TIME, SyncService.FG_SYNC_BASE_PERIOD);
        ServiceHelper.startService(App.this, intent);
    }

    private void registerUpdateRelayReceiver() {
        // receive relay update requests
        IntentFilter filter = new IntentFilter("com.zalvono.sylib.syhttp3.UPDATE_RELAY");
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent by the app itself, such as
        // the one from the foreground callback.
        registerReceiver(mConnectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void registerNetWorkCallback() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without a connectivity manager no network callback is registered, and connectivity work
        // then only comes from other triggers.
        if (connManager == null) {
            return;
        }
        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        // A request listing several transport types matches a network with any one of them, so
        // both cellular and Wi-Fi networks are reported.
        NetworkRequest request = requestBuilder
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        connManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                SyLog.i("On Network change");
                Intent intent = new Intent("com.zalvono.sylib.syhttp3.CONNECTIVITY_ACTION");
                SynoSafeJobIntentService.enqueueWork(App.getContext(), ConnectivityService.class,
                        Constants.CONNECTIVITY_JOB_ID, intent);
            }
        });
    }

    private void sendUdcNoteStationInfo() {
        // No event is logged when the server version is null or empty.
        String version = NetUtils.getNSFullVersion(this);
        if (!TextUtils.isEmpty(version)) {
            Bundle bundle = new Bundle();
            bundle.putString("version", version);
            UDCHelper.INSTANCE.logEvent("event_ns_version", bundle);
        }
    }

    /**
     * Only onResumed does any work; every other activity lifecycle hook is left empty.
     */
    private static class ActivityCallbackImpl implements PassCodeObserver.ActivityCallback {
        @Override
        public void onResumed(Activity activity) {
            ServiceHelper.cancelFgsTimeoutNotification(activity);
        }

        @Override
        public void onStopped(Activity activity) {}

        @Override
        public void onCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onStarted(Activity activity) {}

        @Override
        public void onPaused(Activity activity) {}

        @Override
        public void onSaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onDestroyed(Activity activity) {}
    }
}
