/*
 * Drives the login screen with a QuickConnect ID against a NoteServer registered in a RelayServer,
 * then checks that the app finds the server again after it moves. setUp starts both servers,
 * points the relay URL system property at the relay and empties JobIntentService's static enqueuer
 * map. tearDown clears the property and stops both servers. The move tests keep one order: log in,
 * drain the started services, move the server and re-register its port, trigger a resolve through
 * the network callback or a failed pull, run the ConnectivityService work by hand, then start the
 * pull it asks for.
 */
package com.zalvono.dsnote.net;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;

import com.zalvono.dsnote.JobSteps;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.ConnectivityService;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayCommon;

import noteserver.NoteServer;
import noteserver.RelayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Logging in with a QuickConnect ID: the app resolves it through the relay directory (stand-in)
 * to the note-server stand-in, and resolves it again when the network changes or a sync fails.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuickConnectJobsTest {

    private NoteServer server;
    private RelayServer relay;
    private Application app;
    private String remoteNoteId;

    @Before
    public void setUp() throws Exception {
        server = startServerWithAlice();
        // The note exists before login, so the first sync must bring it down, and the first test
        // counts it afterwards.
        remoteNoteId = server.createNote("alice", null, "Groceries", "<p>milk and bread</p>");
        relay = RelayServer.start(0);
        relay.register("mynas", server);
        // Set before any login so the app's relay lookup goes to this relay; tearDown clears it so
        // no later test in the same JVM inherits it.
        System.setProperty(RelayCommon.PROPERTY_RELAY_URL, relay.baseUrl());
        app = appWithWorkManager();
        // JobIntentService keeps its enqueuers, each holding the JobScheduler of the app that made
        // it, in a static map; each test's app needs its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @After
    public void tearDown() {
        System.clearProperty(RelayCommon.PROPERTY_RELAY_URL);
        relay.stop();
        server.stop();
    }

    @Test
    public void registeredQuickConnectIdLogsInAndSyncs() {
        logInWith("mynas");
        // The main screen being started is the sign that the login succeeded.
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(1, count("Groceries"));

        server.updateNote("alice", remoteNoteId, "Groceries for Monday", null);
        pull();
        waitFor(() -> count("Groceries for Monday") == 1);
    }

    @Test
    public void unknownQuickConnectIdShowsTheRelayError() {
        logInWith("nobody");

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A relay error other than "tunnel disabled" gets the login screen's generic message.
        assertEquals(app.getString(R.string.error_unknown), message.getText().toString());
        // No activity may start: the failed lookup must leave the user on the login screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void afterTheServerMovesANetworkChangeResolvesAgainAndTheNextSyncReachesIt() throws Exception {
        logInWith("mynas");
        nextStartedActivity();
        // getNextStartedService removes each intent it returns, so the loop drains the queue until
        // null. The next intent seen after this is one that the resolve asked for.
        while (shadowOf(app).getNextStartedService() != null) {
            // the syncs the login asked for are not looked at here
        }
        // The server now listens on another port and the relay knows it, so the address the app
        // stored at login is stale.
        server.moveTo(0);
        relay.reRegister("mynas", server.port());
        server.updateNote("alice", remoteNoteId, "Groceries for Sunday", null);

        // The network comes back: the app's network callback hands the work to ConnectivityService.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // The job pending under id 28261 must be ConnectivityService work. Robolectric runs no
        // scheduled jobs, so it is run by hand next.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(28261);
        assertEquals(ConnectivityService.class.getName(), job.getService().getClassName());
        runConnectivityJob(new Intent("com.zalvono.sylib.syhttp3.CONNECTIVITY_ACTION"));

        // The service asked for a pull on finding the new address; that pull reaches the server.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.Action.PULL_MANUAL, started.getSerializableExtra("action"));
        // A fresh SyncService runs the pull intent; startCommand(0, 1) passes flags 0 and start id
        // 1.
        Robolectric.buildService(SyncService.class).create().withIntent(started).startCommand(0, 1);
        waitFor(() -> count("Groceries for Sunday") == 1);
    }

    @Test
    public void afterTheServerMovesAFailedSyncResolvesAgainAndTheNextSyncReachesIt() throws Exception {
        logInWith("mynas");
        nextStartedActivity();
        while (shadowOf(app).getNextStartedService() != null) {
            // the syncs the login asked for are not looked at here
        }
        // The login's return to the foreground also asked for a resolve; only the pull's is wanted.
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Without this, the foreground resolve's job would still be pending under 28261, and the
        // waitFor below would pass before the failed pull had scheduled anything.
        jobs.cancelAll();
        server.moveTo(0);
        relay.reRegister("mynas", server.port());
        server.updateNote("alice", remoteNoteId, "Groceries for Sunday", null);

        // The pull fails at the old address; the app asks its own relay receiver to resolve again.
        pull();
        // The job only appears after the pull's request to the old port has failed, so it is
        // polled for.
        waitFor(() -> jobs.getPendingJob(28261) != null);
        assertEquals(ConnectivityService.class.getName(), jobs.getPendingJob(28261).getService().getClassName());
        Intent updateRelay = null;
        // The last UPDATE_RELAY broadcast is kept; if none was sent, runConnectivityJob gets null.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.zalvono.sylib.syhttp3.UPDATE_RELAY".equals(sent.getAction())) updateRelay = sent;
        }
        runConnectivityJob(updateRelay);

        // The service found the new address and asked for a pull; that pull reaches the server.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.Action.PULL_MANUAL, started.getSerializableExtra("action"));
        Robolectric.buildService(SyncService.class).create().withIntent(started).startCommand(0, 1);
        waitFor(() -> count("Groceries for Sunday") == 1);
    }

    /** The host runs no scheduled jobs; do what the job engine does with the enqueued work. */
    private static void runConnectivityJob(Intent work) throws Exception {
        ConnectivityService service = Robolectric.buildService(ConnectivityService.class).create().get();
        // onHandleWork is declared protected and abstract on JobIntentService. Invoking it by
        // reflection dispatches to ConnectivityService's override, and setAccessible lifts the
        // protected access.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
        // Destroyed after the work, as the system does once a job ends.
        service.onDestroy();
    }

    private void logInWith(String address) {
        openLoginAndType(address, "alice", "secret").findViewById(R.id.btn_login).performClick();
    }

    private void pull() {
        Robolectric.buildService(SyncService.class).create().withIntent(pullIntent()).startCommand(0, 1);
    }

    private static int count(String title) {
        // Counts note rows whose title equals the given one exactly, through the content resolver.
        return JobSteps.count(NoteProvider.CONTENT_URI_NOTES, "title = ?", title);
    }
}
