package com.zalvono.dsnote.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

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

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        server = NoteServer.start(0);
        server.addUser("alice", "secret", null);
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

        Intent next = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        try (Cursor cursor = app.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, null,
                "title = ?", new String[]{"Groceries"}, null)) {
            assertEquals(1, cursor.getCount());
        }

        // The main screen lists the downloaded note.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> showsText(main.getWindow().getDecorView(), "Groceries"));

        // A later start from the launcher, with the account stored, skips the login screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Intent guard = waitForStartedActivity();
        assertEquals(EmptyGuardActivity.class.getName(), guard.getComponent().getClassName());
        Robolectric.buildActivity(EmptyGuardActivity.class, guard).setup();
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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

        Intent next = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private LoginActivity openLoginAndType(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        // A first start asks for the privacy agreement before anything else.
        for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null
                    && fragment.getView().findViewById(R.id.gdpr_agree) != null) {
                fragment.getView().findViewById(R.id.gdpr_agree).performClick();
            }
        }
        idle();
        ((EditText) login.findViewById(R.id.address)).setText("127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    private Intent waitForStartedActivity() {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the app's background work run, up to 30 s, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
