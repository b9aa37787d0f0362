package com.zalvono.dsnote.activities;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.appyvet.rangebar.RangeBar;
import com.zalvono.dsnote.JobSteps;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.loaders.RenameNoteLoader;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.ApplogUtil;
import com.zalvono.dsnote.wizardpager.pages.NotebookListPage;
import com.zalvono.sylibx.applog.core.SyLog;
import com.zalvono.sylibx.applog.core.strategy.SyLogFileStrategy;
import com.zalvono.sylibx.applog.ui.activity.AppLogMainActivity;
import com.zalvono.sylibx.applog.ui.data.LogFileItem;
import com.zalvono.sylibx.passcode.ui.PassCodeActivity;
import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The settings jobs as a user does them against the note-server stand-in: the default font size,
 * the passcode lock, the app log, trusting a self-signed server certificate and logging out.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = RecordingWebView.class)
public class SettingsJobsTest {

    private NoteServer server;
    private Application app;
    private String noteId;

    @Before
    public void setUp() throws Exception {
        RecordingWebView.scripts.clear();
        failOnCrashes();
        app = appWithWorkManager();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void startServer(boolean https) throws Exception {
        server = https ? NoteServer.startHttps(0) : NoteServer.start(0);
        server.addUser("alice", "secret", null);
        noteId = server.createNote("alice", null, "Groceries", "<p>milk and bread</p>");
    }

    @Test
    public void largerDefaultFontSizeReachesTheOpenNote() throws Exception {
        startServer(false);
        MainActivity main = logIn();
        main.onNoteSelected(false, localNote("parent_id"), noteId, false);
        ActivityController<NoteActivity> viewer = Robolectric.buildActivity(NoteActivity.class,
                nextStartedActivity(NoteActivity.class)).setup();
        waitFor(() -> lastScriptStartingWith("javascript:SynoEditor.setHTML('").contains("syno-fontsize-x-small"));

        // From the note to the settings: default font size, one step past normal.
        viewer.pause();
        ActivityController<DisplayPrefsActivity> settings = openSettings(DisplayPrefsActivity.Type.MainSetting);
        preference(settings.get(), "default_font_size").performClick();
        AlertDialog chooser = shownAlert();
        ((RangeBar) chooser.findViewById(R.id.rangebar)).setRangePinsByIndices(0, 4);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.large), preference(settings.get(), "default_font_size").getSummary());

        // Back to the note: its page gets the new size.
        settings.pause().stop();
        viewer.resume();
        waitFor(() -> RecordingWebView.scripts.contains(
                "javascript:SynoEditor.setDefaultFontSize('syno-fontsize-large')"));
    }

    @Test
    public void passcodeIsAskedOnReturnAndOnlyTheRightOneOpensTheApp() {
        ActivityController<DisplayPrefsActivity> settings = openSettings(DisplayPrefsActivity.Type.LoginSetting);
        Intent passcodeSettings = preference(settings.get(), "passcode").getIntent();
        ActivityController<? extends Activity> passcodeScreen = Robolectric.buildActivity(
                classOf(passcodeSettings), passcodeSettings).setup();
        idle();
        preference((FragmentActivity) passcodeScreen.get(), "passcode_enable").performClick();

        // Enter 1234 and confirm it.
        ActivityController<PassCodeActivity> enter = openPassCode("TURN_ON");
        type(enter.get(), "1234");
        ActivityController<PassCodeActivity> confirm = openPassCode("TURN_ON_CONFIRM");
        type(confirm.get(), "1234");
        assertTrue(confirm.get().isFinishing());
        assertTrue(PassCodeSettings.getPassCodeEnable());
        confirm.pause().stop().destroy();
        enter.pause().stop().destroy();

        // Leave the app and come back after the lock time (immediately, the default).
        passcodeScreen.pause().stop();
        settings.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settings.restart().resume();
        ActivityController<PassCodeActivity> check = openPassCode("CHECK");

        type(check.get(), "0000");
        assertFalse(check.get().isFinishing());
        assertEquals(app.getString(com.zalvono.sylibx.passcode.R.string.passcode_passcode_wrong),
                ((TextView) check.get().findViewById(com.zalvono.sylibx.passcode.R.id.textView_description))
                        .getText().toString());
        type(check.get(), "1234");
        assertTrue(check.get().isFinishing());
    }

    @Test
    public void appLogScreenListsAndOpensTodaysLogFile() {
        ActivityController<AppLogMainActivity> log = Robolectric.buildActivity(AppLogMainActivity.class,
                ApplogUtil.getAppLogLaunchIntent(app)).setup();
        idle();
        // Turn logging on, then something is logged.
        android.widget.Switch enable = log.get().findViewById(com.zalvono.sylibx.applog.ui.R.id.switch_enable);
        enable.setChecked(true);
        idle();
        assertTrue(SyLog.getEnabled());
        SyLog.i("settings test line");
        // The log's writer thread puts it in today's file.
        java.io.File todays = SyLog.INSTANCE.getLogFile(SyLogFileStrategy.INSTANCE.getCurrentFileName());
        waitFor(() -> {
            try {
                return new String(java.nio.file.Files.readAllBytes(todays.toPath())).contains("settings test line");
            } catch (java.io.IOException notYet) {
                return false;
            }
        });

        clickText(log.get(), app.getString(com.zalvono.sylibx.applog.ui.R.string.applog_str_logs));
        String today = SyLogFileStrategy.INSTANCE.getFileDisplayName(todays);
        waitFor(() -> viewShowingText(log.get().getWindow().getDecorView(), today) != null);
        clickText(log.get(), today);
        // The list takes the check once its background diff is applied.
        waitFor(() -> ((ListAdapter<?, ?>) shownList(log.get()).getAdapter()).getCurrentList().stream()
                .anyMatch(item -> ((LogFileItem) item).getChecked()));
        log.get().findViewById(com.zalvono.sylibx.applog.ui.R.id.btn_view_log).performClick();
        // The file's lines follow the app's info sections, near the end of the list.
        waitFor(() -> {
            RecyclerView lines = shownList(log.get());
            List<?> shown = ((ListAdapter<?, ?>) lines.getAdapter()).getCurrentList();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).toString().contains("I/DSnote: settings test line")) {
                    lines.scrollToPosition(i);
                    idle();
                    return viewShowingTextContaining(lines, "I/DSnote: settings test line") != null;
                }
            }
            return false;
        });
    }

    @Test
    public void selfSignedServerIsTrustedFromTheAlertAndListedInTheManager() throws Exception {
        startServer(true);
        LoginActivity login = openLoginAndType(true);
        login.findViewById(R.id.btn_login).performClick();

        trustCertificate(login);
        nextStartedActivity(MainActivity.class);

        ActivityController<CertificateManageActivity> manager = Robolectric.buildActivity(
                CertificateManageActivity.class).setup();
        // Only trusted certificates are listed, each under the address it was trusted for.
        waitFor(() -> viewShowingText(manager.get().getWindow().getDecorView(), "127.0.0.1:" + server.port()) != null);
    }

    @Test
    public void logoutFromSettingsReturnsToLoginWithTheLocalNotesGone() throws Exception {
        startServer(false);
        logIn();
        assertNotNull(localNote("object_id"));

        ActivityController<DisplayPrefsActivity> settings = openSettings(DisplayPrefsActivity.Type.MainSetting);
        preference(settings.get(), "logout").performClick();
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent guard = nextStartedActivity(EmptyGuardActivity.class);
        assertEquals("logout", guard.getStringExtra("logout"));
        Robolectric.buildActivity(EmptyGuardActivity.class, guard).setup();
        nextStartedActivity(LoginActivity.class);
        assertEquals(null, localNote("object_id"));
    }

    @Test
    public void logoutWithUnsyncedChangesExportsThemFirstThenReturnsToLogin() throws Exception {
        downloadsStore("nsx");
        startServer(false);
        logIn();
        // Offline, the note is renamed: the change waits in the queue.
        server.stop();
        new RenameNoteLoader(app, noteId, "Groceries for Sunday").loadInBackground();
        Robolectric.buildService(SyncService.class, nextPush()).create().startCommand(0, 1);
        assertEquals(1, queueSize());

        ActivityController<DisplayPrefsActivity> settings = openSettings(DisplayPrefsActivity.Type.MainSetting);
        preference(settings.get(), "logout").performClick();
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // sign out
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // export the unsynced data: yes
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the export notice: OK

        // The notebook with the change comes preselected; next exports it.
        ExportDialogActivity export = Robolectric.buildActivity(ExportDialogActivity.class,
                nextStartedActivity(ExportDialogActivity.class)).setup().get();
        View notebooks = export.getSupportFragmentManager().findFragmentByTag(NotebookListPage.TAG).getView();
        waitFor(() -> ((RecyclerView) notebooks.findViewById(R.id.recycler_view)).getChildCount() > 0);
        notebooks.findViewById(R.id.next).performClick();
        waitFor(() -> {
            AlertDialog prompt = JobSteps.shownAlert();
            View done = prompt == null ? null : prompt.findViewById(R.id.completed);
            return done != null && done.getVisibility() == View.VISIBLE;
        });
        File[] files = new File(Environment.getExternalStorageDirectory(), "Download/DSnote/export").listFiles();
        assertEquals(1, files.length);
        StringBuilder archive = new StringBuilder();
        try (ZipFile zip = new ZipFile(files[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                archive.append(new String(zip.getInputStream(entry).readAllBytes()));
            }
        }
        assertTrue(archive.toString().contains("Groceries for Sunday"));

        // Signing out clears the app's temp files from the media store: a device's deletes nothing
        // where nothing matches, the fake one refuses. The host's resolver answers instead.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        Button unlink = shownAlert().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.unlink), unlink.getText().toString());
        unlink.performClick();
        Intent guard = nextStartedActivity(EmptyGuardActivity.class);
        assertEquals("logout", guard.getStringExtra("logout"));
        Robolectric.buildActivity(EmptyGuardActivity.class, guard).setup();
        nextStartedActivity(LoginActivity.class);
        assertEquals(null, localNote("object_id"));
    }

    // ---------------------------------------------------------------- steps

    private MainActivity logIn() {
        LoginActivity login = openLoginAndType(false);
        login.findViewById(R.id.btn_login).performClick();
        Intent next = nextStartedActivity(MainActivity.class);
        waitFor(() -> localNote("object_id") != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    private LoginActivity openLoginAndType(boolean https) {
        LoginActivity login = JobSteps.openLoginAndType("127.0.0.1:" + server.port(), "alice", "secret");
        ((CheckBox) login.findViewById(R.id.cb_https)).setChecked(https);
        return login;
    }

    private ActivityController<DisplayPrefsActivity> openSettings(DisplayPrefsActivity.Type type) {
        ActivityController<DisplayPrefsActivity> settings = Robolectric.buildActivity(
                DisplayPrefsActivity.class, type.getIntent(app)).setup();
        idle();
        return settings;
    }

    private static Preference preference(FragmentActivity activity, String key) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) {
                Preference preference = ((PreferenceFragmentCompat) fragment).findPreference(key);
                if (preference != null) return preference;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The pass code screen the app opened last, for the given step. */
    private ActivityController<PassCodeActivity> openPassCode(String action) {
        Intent[] open = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && PassCodeActivity.OPEN_ACTION.equals(started.getAction())) open[0] = started;
            return open[0] != null;
        });
        assertEquals(action, open[0].getStringExtra(PassCodeActivity.KEY_ACTION));
        ActivityController<PassCodeActivity> screen = Robolectric.buildActivity(PassCodeActivity.class,
                open[0].setClass(app, PassCodeActivity.class)).setup();
        idle();
        return screen;
    }

    private static void type(PassCodeActivity screen, String digits) {
        int[] keys = {com.zalvono.sylibx.passcode.R.id.number0, com.zalvono.sylibx.passcode.R.id.number1,
                com.zalvono.sylibx.passcode.R.id.number2, com.zalvono.sylibx.passcode.R.id.number3,
                com.zalvono.sylibx.passcode.R.id.number4, com.zalvono.sylibx.passcode.R.id.number5,
                com.zalvono.sylibx.passcode.R.id.number6, com.zalvono.sylibx.passcode.R.id.number7,
                com.zalvono.sylibx.passcode.R.id.number8, com.zalvono.sylibx.passcode.R.id.number9};
        for (char digit : digits.toCharArray()) {
            screen.findViewById(keys[digit - '0']).performClick();
        }
        idle();
    }

    // ---------------------------------------------------------------- looking and waiting

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void clickText(Activity activity, String text) {
        View view = viewShowingText(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View viewShowingTextContaining(View view, String text) {
        return findShownText(view, v -> v.getText().toString().contains(text));
    }

    /** The list of the app log screen's page on top. */
    private static RecyclerView shownList(FragmentActivity log) {
        return log.getSupportFragmentManager().findFragmentById(com.zalvono.sylibx.applog.ui.R.id.fragment_container)
                .getView().findViewById(com.zalvono.sylibx.applog.ui.R.id.recyclerView);
    }

    private static AlertDialog shownAlert() {
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private String localNote(String column) {
        return local(NoteProvider.CONTENT_URI_NOTES, column, "object_id", noteId);
    }
}
