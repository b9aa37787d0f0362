package com.zalvono.dsnote.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.LoginActivity;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.loaders.CreateNotebookLoader;
import com.zalvono.dsnote.loaders.CreateShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteNotebookLoader;
import com.zalvono.dsnote.loaders.DeleteShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteTagLoader;
import com.zalvono.dsnote.loaders.MoveNoteToTrashLoader;
import com.zalvono.dsnote.loaders.RenameNotebookLoader;
import com.zalvono.dsnote.loaders.RenameTagLoader;
import com.zalvono.dsnote.loaders.RestoreNoteLoader;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.services.SyncService;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The actions of the main screen's notebook, tag, note and shortcut lists, run through the loaders
 * their menus start, shown in the provider the lists read and pushed to the note-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ListActionsTest {

    private NoteServer server;
    private Application app;
    private String noteId;
    private Intent mainIntent;
    private ServiceController<SyncService> service;
    private int startId;

    @Before
    public void logIn() throws Exception {
        server = NoteServer.start(0);
        server.addUser("alice", "secret", null);
        noteId = server.createNote("alice", null, "Groceries", "<p>milk</p>");
        server.setNoteTags("alice", noteId, "errand");
        app = RuntimeEnvironment.getApplication();
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null
                    && fragment.getView().findViewById(R.id.gdpr_agree) != null) {
                fragment.getView().findViewById(R.id.gdpr_agree).performClick();
            }
        }
        ((EditText) login.findViewById(R.id.address)).setText("127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.account)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> (mainIntent = shadowOf(app).getNextStartedActivity()) != null);
        service = Robolectric.buildService(SyncService.class).create();
        waitFor(() -> count(NoteProvider.CONTENT_URI_NOTES, "object_id = ?", noteId) == 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    @Test
    public void notebookCreatedRenamedAndDeletedShowsHereAndOnTheServer() {
        new CreateNotebookLoader(app, "Travel").loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTEBOOKS, "title = ?", "Travel"));
        push();
        waitFor(() -> serverNotebook("Travel") != null && queueSize() == 0);

        // The list keeps the local id and records the server's id beside it.
        String remoteId = serverNotebook("Travel").get("object_id").getAsString();
        String id;
        try (Cursor cursor = app.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                new String[]{"object_id"}, "remote_object_id = ?", new String[]{remoteId}, null)) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getString(0);
        }
        new RenameNotebookLoader(app, id, "Trips", false).loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTEBOOKS, "title = ?", "Trips"));
        push();
        waitFor(() -> serverNotebook("Trips") != null && queueSize() == 0);

        new DeleteNotebookLoader(app, id).loadInBackground();
        assertEquals(0, count(NoteProvider.CONTENT_URI_NOTEBOOKS, "object_id = ?", id));
        push();
        waitFor(() -> serverNotebook("Trips") == null && queueSize() == 0);
    }

    @Test
    public void emptyNotebookNameIsRefusedWithAMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        main.onNotebookItemClicked();
        idle();
        Fragment notebooks = main.getSupportFragmentManager().findFragmentByTag(NotebookListFragment.TAG);
        notebooks.onOptionsItemSelected(new RoboMenuItem(R.id.create_notebook));
        idle();
        RenameDialogFragment dialog = (RenameDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(RenameDialogFragment.TAG);
        ((EditText) dialog.getView().findViewById(R.id.title)).setText("   ");
        dialog.getView().findViewById(R.id.ok).performClick();
        idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_empty_notebook_title), message.getText().toString());
        assertEquals(0, count(NoteProvider.CONTENT_URI_NOTEBOOKS, "trim(title) = ?", ""));
        assertEquals(0, queueSize());
    }

    @Test
    public void tagRenamedAndDeletedShowsHereAndOnTheServer() {
        String tagId = tagId("errand");
        assertNotNull(tagId);
        new RenameTagLoader(app, tagId, "errand", "chores").loadInBackground();
        assertNotNull(tagId("chores"));
        push();
        waitFor(() -> serverHasTag("chores") && !serverHasTag("errand") && queueSize() == 0);
        assertEquals("[\"chores\"]", server.note("alice", noteId).get("tag").toString());

        new DeleteTagLoader(app, tagId("chores"), "chores").loadInBackground();
        assertEquals(null, tagId("chores"));
        push();
        waitFor(() -> !serverHasTag("chores") && queueSize() == 0);
    }

    @Test
    public void noteMovedToTrashAndBackShowsHereAndOnTheServer() {
        new MoveNoteToTrashLoader(app).setNoteId(noteId).loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTES, "object_id = ? and recycle = 1", noteId));
        push();
        waitFor(() -> server.note("alice", noteId).get("recycle").getAsBoolean() && queueSize() == 0);

        new RestoreNoteLoader(app).setNoteId(noteId).loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTES, "object_id = ? and recycle = 0", noteId));
        push();
        waitFor(() -> !server.note("alice", noteId).get("recycle").getAsBoolean() && queueSize() == 0);
    }

    @Test
    public void shortcutAddedAndRemovedShowsHereAndOnTheServer() {
        new CreateShortcutLoader(app, noteId, ShortcutDao.Category.NOTE).loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ?", noteId));
        push();
        waitFor(() -> server.shortcuts("alice").size() == 1 && queueSize() == 0);

        new DeleteShortcutLoader(app, noteId, ShortcutDao.Category.NOTE).loadInBackground();
        assertEquals(0, count(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ?", noteId));
        push();
        waitFor(() -> server.shortcuts("alice").isEmpty() && queueSize() == 0);
    }

    /** Runs every push the loaders started through the sync service. */
    private void push() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getSerializableExtra("action") == SyncService.Action.PUSH) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private JsonObject serverNotebook(String title) {
        for (JsonObject notebook : server.notebooks("alice")) {
            if (title.equals(notebook.get("title").getAsString())) {
                return notebook;
            }
        }
        return null;
    }

    private boolean serverHasTag(String title) {
        for (JsonObject tag : server.tags("alice")) {
            if (title.equals(tag.get("title").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private String tagId(String title) {
        try (Cursor cursor = app.getContentResolver().query(NoteProvider.CONTENT_URI_TAGS,
                new String[]{"tag_id"}, "title = ?", new String[]{title}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private int count(Uri uri, String selection, String arg) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, new String[]{arg}, null)) {
            return cursor.getCount();
        }
    }

    private int queueSize() {
        try (Cursor cursor = app.getContentResolver().query(SyncProvider.CONTENT_URI_SYNCS, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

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
