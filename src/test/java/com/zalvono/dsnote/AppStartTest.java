package com.zalvono.dsnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.zalvono.sylibx.applog.core.SyLog;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric creates the application named in the manifest and runs its onCreate before each
 * test, as the system does at app start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartSetsUpLogAndAgreement() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.zalvono.dsnote.App", app.getClass().getName());

        // A fresh install has agreed to nothing, so the login screen will ask for the agreement.
        assertFalse(GDPRHelper.getAgreementInfo(app).isAgreed());

        // App.onCreate set up the app log (once per process, so not always in this test's data
        // folder); once the user turns it on, lines reach a log file.
        SyLog.setEnabled(true);
        SyLog.i("app start test");
        long deadline = System.currentTimeMillis() + 5000;
        while (SyLog.INSTANCE.listLogFiles().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(SyLog.INSTANCE.listLogFiles().isEmpty());
    }
}
