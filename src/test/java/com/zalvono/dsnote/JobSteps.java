package com.zalvono.dsnote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;

import com.zalvono.dsnote.activities.LoginActivity;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.services.SyncService;

import noteserver.NoteServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The steps the job tests share: the stand-in, the login screen, waiting, and handing on syncs. */
public final class JobSteps {

    /**
     * Set by the handler on whichever thread crashed and read by waitFor on the test thread;
     * volatile makes the write visible there.
     */
    private static volatile Throwable crash;

    private JobSteps() {
    }

    /**
     * Robolectric's WebView keeps only the last script; this one keeps them all with their
     * callbacks, and its pages finish loading as soon as they are set up.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so one list, in run order, covers every web view.
         */
        public static final List<String> scripts = new ArrayList<>();
        /**
         * Keyed by script text, so a script run twice keeps only its later callback.
         */
        public static final Map<String, ValueCallback<String>> callbacks = new HashMap<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.put(script, callback);
            // Calling through keeps Robolectric's own record of the last script as well.
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        @Override
        protected void setWebViewClient(android.webkit.WebViewClient client) {
            super.setWebViewClient(client);
            // Fires the page-start and page-finish callbacks on the client just set, so code
            // waiting for a load goes on without a real page.
            performSuccessfulPageLoadClientCallbacks();
        }
    }

    /** The last script a RecordingWebView ran that starts so, or "". */
    public static String lastScriptStartingWith(String prefix) {
        // Searches newest first: scripts "a1", "b", "a2" with prefix "a" give "a2".
        for (int i = RecordingWebView.scripts.size() - 1; i >= 0; i--) {
            if (RecordingWebView.scripts.get(i).startsWith(prefix)) return RecordingWebView.scripts.get(i);
        }
        return "";
    }

    /** The note-server stand-in with alice (password "secret") as its user. */
    public static NoteServer startServerWithAlice() throws Exception {
        // No fixed port is given; callers read the one in use from server.port().
        NoteServer server = NoteServer.start(0);
        server.addUser("alice", "secret", null);
        return server;
    }

    /**
     * The app, with WorkManager started: on a device the merged manifest starts it; Robolectric
     * merges no library manifests, so the host does it here.
     */
    public static Application appWithWorkManager() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Throws IllegalStateException while WorkManager is not yet initialized; the catch
            // initializes it with default settings, and a later call takes the first branch.
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        return app;
    }

    /** The app's crash handler ends the process; from here a crash on a worker thread fails the test. */
    public static void failOnCrashes() {
        // Cleared first, so a crash left over from an earlier test does not fail this one.
        crash = null;
        // Replaces the default handler for every thread; waitFor rethrows the stored error as an
        // AssertionError on the test thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crash = e;
        });
    }

    /** Opens the login screen, agrees to the privacy notice a first start asks for, and types the account. */
    public static LoginActivity openLoginAndType(String address, String account, String password) {
        LoginActivity login = openLogin(null);
        ((EditText) login.findViewById(R.id.address)).setText(address);
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    /** Opens the login screen with this intent and agrees to the privacy notice a first start asks for. */
    public static LoginActivity openLogin(Intent intent) {
        // setup runs the screen through create, start and resume; the idle lets the privacy
        // dialog, if any, be shown.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        // Without such a dialog, as on a later start, nothing is clicked.
        for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null
                    && fragment.getView().findViewById(R.id.gdpr_agree) != null) {
                fragment.getView().findViewById(R.id.gdpr_agree).performClick();
            }
        }
        // Lets the click's effects run before the screen is used.
        idle();
        return login;
    }

    /** Waits for the certificate alert the screen shows and trusts the certificate from it. */
    public static void trustCertificate(FragmentActivity activity) {
        waitFor(() -> certificateAlert(activity) != null);
        ((AlertDialog) certificateAlert(activity).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The certificate alert the screen shows, while it shows, or null. */
    private static DialogFragment certificateAlert(FragmentActivity activity) {
        Fragment alert = activity.getSupportFragmentManager().findFragmentByTag("AlertFragment");
        // Null while the fragment is absent, or while its dialog is not yet created or not
        // showing, so waitFor keeps polling.
        return alert instanceof DialogFragment && ((DialogFragment) alert).getDialog() != null
                && ((DialogFragment) alert).getDialog().isShowing() ? (DialogFragment) alert : null;
    }

    /**
     * The system's media store, where the app writes into the Download folder. Robolectric's refuses
     * a file whose type it can't name, where a device's takes it as octet-stream: this extension is
     * mapped to it.
     */
    public static void downloadsStore(String extension) {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // Clearing drops every other mapping, so afterwards only the given extension has a type.
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, "application/octet-stream");
    }

    /** Logs alice in to the stand-in from the login screen; returns the screen the login starts. */
    public static Intent logInAsAlice(NoteServer server) {
        openLoginAndType("127.0.0.1:" + server.port(), "alice", "secret").findViewById(R.id.btn_login).performClick();
        return nextStartedActivity();
    }

    public static Intent nextStartedActivity() {
        Intent[] started = new Intent[1];
        // A one-element array carries the result out of the lambda; each poll pops one start from
        // the queue.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The next start of this screen, skipping the others started before it. */
    public static Intent nextStartedActivity(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll pops one start; starts of other screens are dropped, and no later call
            // sees them.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && screen.getName().equals(started.getComponent().getClassName())) {
                found[0] = started;
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static Intent pullIntent() {
        // Only builds the intent; the caller hands it to a service controller.
        return new Intent(RuntimeEnvironment.getApplication(), SyncService.class)
                .putExtra("action", SyncService.Action.PULL_MANUAL);
    }

    /** Waits for the next push the app's code starts, skipping the other starts of services. */
    public static Intent nextPush() {
        Intent[] push = new Intent[1];
        waitFor(() -> {
            // Pops one service start per poll; starts other than pushes are dropped.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getSerializableExtra("action") == SyncService.Action.PUSH) {
                push[0] = started;
            }
            return push[0] != null;
        });
        return push[0];
    }

    /** Hands the service each push the app's code started; every one carries its own request. */
    public static void pushAll(ServiceController<SyncService> service) {
        Intent started;
        // Drains the queue: every push is started with flags 0 and start id 1, and other starts
        // are discarded.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getSerializableExtra("action") == SyncService.Action.PUSH) {
                service.withIntent(started).startCommand(0, 1);
            }
        }
    }

    /** Runs the pushes the app's code starts (some after their own work) until the condition holds. */
    public static void pushUntil(ServiceController<SyncService> service, BooleanSupplier condition) {
        // Each round drains the queue and then checks, so pushes started while earlier ones ran
        // are handed on in the next round.
        waitFor(() -> {
            pushAll(service);
            return condition.getAsBoolean();
        });
    }

    /** The item of a stand-in's list with this title, or null. */
    public static JsonObject titled(List<JsonObject> items, String title) {
        for (JsonObject item : items) {
            // Returns the first match in list order, compared exactly.
            if (title.equals(item.get("title").getAsString())) return item;
        }
        return null;
    }

    /**
     * Counts the rows matching the selection; try-with-resources closes the cursor.
     */
    public static int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** The changes still waiting for a push. */
    public static int queueSize() {
        // The cast passes a null argument array rather than an array holding one null.
        return count(SyncProvider.CONTENT_URI_SYNCS, null, (String[]) null);
    }

    /** The column of the row whose keyColumn holds key, or null. */
    public static String local(Uri uri, String column, String keyColumn, String key) {
        // The key goes in as a bound argument, not into the SQL text; only the first matching row
        // is read, and no row gives null.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{column}, keyColumn + " = ?", new String[]{key}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The first list in the view (such as a popup menu's), or null. */
    public static ListView listIn(View view) {
        // Depth-first: the view itself, then its children in order, so the first list met wins.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown text view in the view showing exactly this text, or null. */
    public static View viewShowingText(View view, String text) {
        // contentEquals compares characters, so styled text matches its plain string.
        return findShownText(view, v -> text.contentEquals(v.getText()));
    }

    public static View findShownText(View view, Predicate<TextView> match) {
        // isShown also requires every ancestor to be visible, so text inside hidden groups never
        // matches.
        if (view instanceof TextView && view.isShown() && match.test((TextView) view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShownText(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The web view in this view's tree (a note's page), or null. */
    public static WebView webViewIn(View view) {
        // Tested before the ViewGroup branch because WebView is itself a ViewGroup; its own
        // children are not searched.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = webViewIn(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The alert dialog shown last, while it shows, or null. */
    public static AlertDialog shownAlert() {
        // Only the latest dialog is looked at; an older one still showing is not returned.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static void idle() {
        // Advances the main looper's clock by 50 ms and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the app's background work run, up to 30 s, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        // The condition is checked first, so one already true returns at once, even with a crash
        // recorded.
        while (!condition.getAsBoolean()) {
            if (crash != null) throw new AssertionError(crash);
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs 50 ms of main-looper time, then sleeps 50 ms of real time for
            // background threads; e.g. a condition met at the fourth check returns after about 150
            // ms of sleep.
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
