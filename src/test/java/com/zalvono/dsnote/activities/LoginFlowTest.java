package com.zalvono.dsnote.activities;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsnote.JobSteps;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.providers.NoteProvider;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in from the login screen against the note-server stand-in, as a user does: agree to the
 * privacy notice, type the address, account and password, press the login button.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginFlowTest {

    private static final String OTP_SECRET = "JBSWY3DPEHPK3PXP";

    private NoteServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = startServerWithAlice();
        server.createNote("alice", null, "Groceries", "<p>milk and bread</p>");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginDownloadsTheNotesAndTheMainScreenListsThem() {
        LoginActivity login = openLoginAndType("alice", "secret");
        login.findViewById(R.id.btn_login).performClick();

        Intent next = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        try (Cursor cursor = app.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, null,
                "title = ?", new String[]{"Groceries"}, null)) {
            assertEquals(1, cursor.getCount());
        }

        // The main screen lists the downloaded note.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> viewShowingText(main.getWindow().getDecorView(), "Groceries") != null);

        // A later start from the launcher, with the account stored, skips the login screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Intent guard = nextStartedActivity();
        assertEquals(EmptyGuardActivity.class.getName(), guard.getComponent().getClassName());
        Robolectric.buildActivity(EmptyGuardActivity.class, guard).setup();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheAccountError() {
        LoginActivity login = openLoginAndType("alice", "wrong");
        login.findViewById(R.id.btn_login).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_login_account), message.getText().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void accountWithOtpAsksForTheCodeThenLogsIn() {
        server.addUser("bob", "pw", OTP_SECRET);
        LoginActivity login = openLoginAndType("bob", "pw");
        login.findViewById(R.id.btn_login).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.otp) != null);
        AlertDialog otpDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) otpDialog.findViewById(R.id.otp)).setText(NoteServer.totp(OTP_SECRET));
        otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void linkFromAnotherAppFillsTheLoginAndSignsInOverHttps() throws Exception {
        NoteServer https = NoteServer.startHttps(0);
        try {
            https.addUser("edda.berg", "Skog:vind7", null);
            https.createNote("edda.berg", null, "Fjellrute", "<p>over the ridge</p>");
            // The link as another app opens it: the package manager picks the screen.
            Intent link = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("synonotes://edda.berg:Skog%3Avind7@127.0.0.1:" + https.port()));
            ActivityInfo target = app.getPackageManager().resolveActivity(link, 0).activityInfo;
            Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class),
                    link.setClassName(target.packageName, target.name)).setup();
            Robolectric.buildActivity(EmptyGuardActivity.class, nextStartedActivity(EmptyGuardActivity.class)).setup();
            LoginActivity login = openLogin(nextStartedActivity(LoginActivity.class));

            assertEquals("127.0.0.1:" + https.port(), ((EditText) login.findViewById(R.id.address)).getText().toString());
            assertEquals("edda.berg", ((EditText) login.findViewById(R.id.account)).getText().toString());
            assertEquals("Skog:vind7", ((EditText) login.findViewById(R.id.password)).getText().toString());
            assertTrue(((CheckBox) login.findViewById(R.id.cb_https)).isChecked());

            login.findViewById(R.id.btn_login).performClick();
            trustCertificate(login);
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    nextStartedActivity(MainActivity.class)).setup().get();
            waitFor(() -> viewShowingText(main.getWindow().getDecorView(), "Fjellrute") != null);
        } finally {
            https.stop();
        }
    }

    private LoginActivity openLoginAndType(String account, String password) {
        return JobSteps.openLoginAndType("127.0.0.1:" + server.port(), account, password);
    }
}
