/*
 * Exercises SyncService pull and push against a NoteServer after a login from the login screen.
 * Each test starts with one server note, 'Groceries', which must already be in the local provider,
 * since tests look it up there by title. The before method creates the service once. Tests then
 * send it a pull intent, or let the loaders queue local changes and call pushAll. Every check
 * polls with waitFor on the provider or the server's JSON. Push checks also wait for an empty sync
 * queue, which shows that each change was sent and taken off the queue.
 */
package com.zalvono.dsnote.services;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.zalvono.dsnote.R;
import com.google.gson.Gson;
import com.zalvono.dsnote.loaders.CreateAttachmentLoader;
import com.zalvono.dsnote.loaders.CreateNoteLoader;
import com.zalvono.dsnote.loaders.MoveNoteToTrashLoader;
import com.zalvono.dsnote.loaders.RenameNoteLoader;
import com.zalvono.dsnote.loaders.SetNoteLoader;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.models.FileInfo;
import com.zalvono.dsnote.models.NoteCursorModel;
import com.zalvono.dsnote.utils.DownloadManager;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Triple;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Pull and push of the sync service against the note-server stand-in, after a login from the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncServiceTest {

    private NoteServer server;
    private Application app;
    private String remoteNoteId;
    private ServiceController<SyncService> service;

    @Before
    public void logIn() throws Exception {
        server = startServerWithAlice();
        // Created before login so the first sync brings it down.
        remoteNoteId = server.createNote("alice", null, "Groceries", "<p>milk</p>");
        app = appWithWorkManager();
        logInAsAlice(server);
        // Only created here; each test sends its own intent, and tearDown destroys the service
        // before stopping the server.
        service = Robolectric.buildService(SyncService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    @Test
    public void noteChangedOnTheServerReachesTheProviderAfterAPullEvenWithAnExpiredSession() {
        server.updateNote("alice", remoteNoteId, "Groceries for Sunday", null);
        // With the server's sessions gone, the new title arrives only if the pull still gets
        // through with a fresh session.
        server.dropSessions();

        service.withIntent(pullIntent()).startCommand(0, 1);

        waitFor(() -> count(NoteProvider.CONTENT_URI_NOTES, "title = ?", "Groceries for Sunday") == 1);
    }

    @Test
    public void notebookTagAndTodoChangedOnTheServerShowUpAfterAPull() {
        String notebookId = server.createNotebook("alice", "Work");
        // Each object is changed after it is made, so the pull must deliver the latest state: the
        // notebook's new name, and the to-do's new title and done flag.
        server.renameNotebook("alice", notebookId, "Office");
        server.setNoteTags("alice", remoteNoteId, "errands");
        String todoId = server.createTodo("alice", "Call Bob", null);
        server.setTodo("alice", todoId, "Call Bob back", true);

        service.withIntent(pullIntent()).startCommand(0, 1);

        waitFor(() -> count(NoteProvider.CONTENT_URI_NOTEBOOKS, "title = ?", "Office") == 1
                && count(NoteProvider.CONTENT_URI_TAGS, "title = ?", "errands") == 1
                && count(TodoProvider.CONTENT_URI_TODOS, "title = ? and done = 1", "Call Bob back") == 1);
    }

    @Test
    public void noteRenamedLocallyReachesTheServerAndLeavesTheQueue() {
        // Loaders work on the local object_id, found by title, not on the server's remoteNoteId.
        String localId = localId("Groceries");
        // The rename dialog's loader changes the note and queues the push through the service.
        new RenameNoteLoader(app, localId, "Shopping").loadInBackground();
        pushAll(service);

        waitFor(() -> "Shopping".equals(server.note("alice", remoteNoteId).get("title").getAsString())
                && queueSize() == 0);
    }

    @Test
    public void noteCreatedAndNoteTrashedLocallyReachTheServerAndLeaveTheQueue() {
        String localId = localId("Groceries");
        // As the main screen's new-note button and then the editor's save do.
        String newId = "note_" + System.currentTimeMillis();
        new CreateNoteLoader(app).setNoteId(newId).setTitle(app.getString(R.string.untitled_note))
                .setNotebookId(NetUtils.getDefaultNotebookId(app)).loadInBackground();
        SetNoteLoader editor = new SetNoteLoader(app);
        editor.setNoteId(newId);
        editor.setTitle("Trip");
        editor.setContent("<p>tickets</p>");
        editor.setBrief("tickets");
        editor.loadInBackground();
        // The note menu's delete moves the note to the trash.
        new MoveNoteToTrashLoader(app).setNoteId(localId).loadInBackground();
        pushAll(service);

        // The new note is found by title among all of alice's notes, since its server id is
        // unknown. The trashed note is still returned, with its recycle flag set.
        waitFor(() -> server.notes("alice").stream().anyMatch(n -> "Trip".equals(n.get("title").getAsString()))
                && server.note("alice", remoteNoteId).get("recycle").getAsBoolean()
                && queueSize() == 0);
        // Searches the whole JSON text, so the check doesn't depend on which field holds the
        // content.
        assertTrue(server.notes("alice").stream().filter(n -> "Trip".equals(n.get("title").getAsString()))
                .findFirst().get().toString().contains("tickets"));
    }

    @Test
    public void attachedImageUploadsAndDownloadsUnchanged() throws Exception {
        String localId = localId("Groceries");
        byte[] bytes = new byte[5000];
        // Seed 7 makes the 5000 bytes the same on every run.
        new java.util.Random(7).nextBytes(bytes);
        File picked = File.createTempFile("photo", ".jpg");
        Files.write(picked.toPath(), bytes);
        NoteCursorModel note;
        try (Cursor cursor = app.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, null,
                "object_id = ?", new String[]{localId}, null)) {
            cursor.moveToFirst();
            // The attachment loader needs the note as a NoteCursorModel, built here from its
            // provider row.
            note = NoteCursorModel.fromCursor(cursor, new Gson());
        }
        // As the editor attaches a picked image.
        FileInfo info = new CreateAttachmentLoader(app).setTuple(new Triple<>(Uri.fromFile(picked),
                CreateAttachmentLoader.AttachType.IMAGE, NoteUtils.generateRef(localId)))
                .setNoteInfo(note).loadInBackground().get(0);
        pushAll(service);
        waitFor(() -> server.note("alice", remoteNoteId).getAsJsonObject("attachment").size() == 1
                && queueSize() == 0);
        // The attachment map's single key is the server's file id, used to fetch the stored bytes.
        String fileId = server.note("alice", remoteNoteId).getAsJsonObject("attachment").keySet().iterator().next();
        assertTrue(Arrays.equals(bytes, server.attachment(remoteNoteId, fileId)));

        File local = new File(info.getFilePath());
        // Removing the local copy forces getFile to download it again, so a matching file
        // afterwards proves the download path.
        assertTrue(local.delete());
        // Robolectric reports no free space unless told; a device has room for the file.
        org.robolectric.shadows.ShadowStatFs.registerStats(new File("/"), 1000, 1000, 1000);
        DownloadManager.getInstance(app, localId).getFile(localId, info.fileId, info.ref);
        // The length is checked too, so the bytes are not read while the file is still partly
        // written.
        waitFor(() -> local.exists() && local.length() == bytes.length);
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(local.toPath())));
    }

    private String localId(String title) {
        try (Cursor cursor = app.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                new String[]{"object_id"}, "title = ?", new String[]{title}, null)) {
            // Takes the first note with the title. If there is none, getString throws, because the
            // cursor has no row.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
