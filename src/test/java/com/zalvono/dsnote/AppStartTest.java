/*
 * Checks app start under Robolectric. The first test confirms that the manifest's application
 * class runs, that a fresh install has no agreement stored, and that the app log writes files once
 * enabled. The second follows a linked install from the splash screen through data migration with
 * storage access denied. It checks that the old attachment lands in app storage and that the
 * finished screen stays until it is closed.
 */
package com.zalvono.dsnote;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.zalvono.dsnote.activities.SplashActivity;
import com.zalvono.dsnote.migration.ui.DataMigrateActivity;
import com.zalvono.dsnote.permission.StoragePermissionHelper;
import com.zalvono.dsnote.permission.ui.StoragePermissionActivity;
import com.zalvono.dsnote.utils.NetUtils;

import com.zalvono.sylibx.applog.core.SyLog;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * Robolectric creates the application named in the manifest and runs its onCreate before each
 * test, as the system does at app start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartSetsUpLogAndAgreement() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Compared by name, so a different application class in the manifest fails here.
        assertEquals("com.zalvono.dsnote.App", app.getClass().getName());

        // A fresh install has agreed to nothing, so the login screen will ask for the agreement.
        assertFalse(GDPRHelper.getAgreementInfo(app).isAgreed());

        // App.onCreate set up the app log (once per process, so not always in this test's data
        // folder); once the user turns it on, lines reach a log file.
        SyLog.setEnabled(true);
        SyLog.i("app start test");
        // Polls for up to 5 s, every 50 ms, so a log file that appears some time after the call
        // still counts.
        long deadline = System.currentTimeMillis() + 5000;
        while (SyLog.INSTANCE.listLogFiles().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(SyLog.INSTANCE.listLogFiles().isEmpty());
    }

    @Test
    public void deniedStorageAccessStillMovesTheOldDataAndTheResultStays() throws Exception {
        // A linked install with the old external data folder, storage access not granted.
        Application app = RuntimeEnvironment.getApplication();
        NetUtils.setNSHash(app, "linked");
        File old = new File(Environment.getExternalStorageDirectory(), "DSnote/attaches/a.txt");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old attachment".getBytes());

        // Starts the app as the launcher would, with its launch intent.
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).setup();
        // The splash screen goes on to the migration screen, which then asks for storage access.
        ActivityController<DataMigrateActivity> migrate = Robolectric.buildActivity(DataMigrateActivity.class,
                nextStartedActivity(DataMigrateActivity.class)).setup();
        Intent ask = nextStartedActivity(StoragePermissionActivity.class);
        StoragePermissionActivity permission = Robolectric.buildActivity(StoragePermissionActivity.class, ask).setup().get();
        // The user denies; the answer comes back to the migration screen.
        migrate.pause();
        // The migration screen was paused just before, as when another screen covers it, so the
        // result reaches it the way it would on a device before resume; -1 is
        // PackageManager.PERMISSION_DENIED for each entry.
        permission.onRequestPermissionsResult(1, StoragePermissionHelper.PERMISSIONS, new int[]{-1, -1, -1});
        // Drops queued starts, so the later check sees only screens started after the result.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(migrate.get()).receiveResult(ask, shadowOf(permission).getResultCode(), null);
        migrate.resume();

        waitFor(() -> !migrate.get().findViewById(R.id.progress).isShown());
        View button = migrate.get().findViewById(R.id.button);
        assertEquals(app.getString(R.string.done), ((TextView) button).getText().toString());
        // The old file's path under external storage is kept beneath the attaches folder of app
        // storage.
        assertTrue(new File(app.getFilesDir(), "attaches/DSnote/attaches/a.txt").exists());
        // Another round of the screen asks no more, and the result stays until the user closes it.
        migrate.pause().resume();
        idle();
        // No screen is started again: the finished migration does not ask for access a second
        // time.
        assertNull(shadowOf(app).getNextStartedActivity());
        button.performClick();
        assertTrue(migrate.get().isFinishing());
    }
}
