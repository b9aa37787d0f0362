/*
 * Drives the main screen's list actions end to end under Robolectric with a paused main looper.
 * Before each test the server holds one tagged note for alice, the app is logged in and a
 * SyncService is created. Each test then acts either by calling loaders directly or through
 * MainActivity's drawer, menus and dialogs, checks the provider, and after pushing checks the
 * server. The fields shared by all tests are the server, app, note id, main intent, service
 * controller and a start-id counter. The private helpers find the left pane's visible list, read
 * its row titles, and tap rows, popup menus and action bars, waiting between steps until the lists
 * catch up.
 */
package com.zalvono.dsnote.fragments;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.EditorActivity;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.loaders.CreateNotebookLoader;
import com.zalvono.dsnote.loaders.CreateShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteNotebookLoader;
import com.zalvono.dsnote.loaders.DeleteShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteTagLoader;
import com.zalvono.dsnote.loaders.MoveNoteLoader;
import com.zalvono.dsnote.loaders.MoveNoteToTrashLoader;
import com.zalvono.dsnote.loaders.RenameNotebookLoader;
import com.zalvono.dsnote.loaders.RenameTagLoader;
import com.zalvono.dsnote.loaders.RestoreNoteLoader;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The actions of the main screen's notebook, tag, note and shortcut lists, run through the loaders
 * their menus start, shown in the provider the lists read and pushed to the note-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ListActionsTest {

    /**
     * Note server the tests seed and query by user name; it is started fresh before each test and
     * stopped after it.
     */
    private NoteServer server;
    private Application app;
    /**
     * Server id of the Groceries note made in logIn; the provider row for it carries the same
     * object_id, which is what logIn waits on.
     */
    private String noteId;
    /**
     * Intent returned by the login step; every MainActivity built here gets it, so the activity
     * opens for the logged-in user.
     */
    private Intent mainIntent;
    /**
     * Controller of the sync service; pull, pushAll and pushUntil start commands on it, and
     * tearDown destroys it.
     */
    private ServiceController<SyncService> service;
    /**
     * Last start id given by pull; it is pre-incremented, so within a test the first pull sends 1
     * and each later pull sends a higher id.
     */
    private int startId;

    /**
     * The note and its errand tag are made on the server before logging in, and the wait blocks
     * until the note's row is in the provider, so every test starts with Groceries local.
     */
    @Before
    public void logIn() throws Exception {
        server = startServerWithAlice();
        noteId = server.createNote("alice", null, "Groceries", "<p>milk</p>");
        server.setNoteTags("alice", noteId, "errand");
        app = appWithWorkManager();
        mainIntent = logInAsAlice(server);
        service = Robolectric.buildService(SyncService.class).create();
        waitFor(() -> count(NoteProvider.CONTENT_URI_NOTES, "object_id = ?", noteId) == 1);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server it syncs with is stopped.
        service.destroy();
        server.stop();
    }

    @Test
    public void notebookCreatedRenamedAndDeletedShowsHereAndOnTheServer() {
        // loadInBackground is called on the test thread, so the provider can be checked on the
        // next line; only the server side needs a push and a wait, which also waits for an empty
        // queue.
        new CreateNotebookLoader(app, "Travel").loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTEBOOKS, "title = ?", "Travel"));
        pushAll(service);
        waitFor(() -> serverNotebook("Travel") != null && queueSize() == 0);

        // The list keeps the local id and records the server's id beside it.
        String remoteId = serverNotebook("Travel").get("object_id").getAsString();
        String id;
        try (Cursor cursor = app.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                new String[]{"object_id"}, "remote_object_id = ?", new String[]{remoteId}, null)) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getString(0);
        }
        // The rename and the delete below use the local id read above, not the server's id.
        new RenameNotebookLoader(app, id, "Trips", false).loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTEBOOKS, "title = ?", "Trips"));
        pushAll(service);
        waitFor(() -> serverNotebook("Trips") != null && queueSize() == 0);

        // Deleting by that local id must remove the row here and, after the push, the Trips
        // notebook on the server.
        new DeleteNotebookLoader(app, id).loadInBackground();
        assertEquals(0, count(NoteProvider.CONTENT_URI_NOTEBOOKS, "object_id = ?", id));
        pushAll(service);
        waitFor(() -> serverNotebook("Trips") == null && queueSize() == 0);
    }

    @Test
    public void notebookDeletedPutsItsNotesInTheTrashWithoutTheirShortcuts() {
        new CreateNotebookLoader(app, "Travel").loadInBackground();
        String id = local(NoteProvider.CONTENT_URI_NOTEBOOKS, "object_id", "title", "Travel");
        // The note is moved into the new notebook and given a shortcut first, so the delete has a
        // note to send to the trash (recycle = 1) and a shortcut that must disappear with it.
        new MoveNoteLoader(app).setNoteId(noteId).setDestNotebookId(id).loadInBackground();
        new CreateShortcutLoader(app, noteId, ShortcutDao.Category.NOTE).loadInBackground();

        new DeleteNotebookLoader(app, id).loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTES, "object_id = ? and recycle = 1", noteId));
        assertEquals(0, count(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ?", noteId));
    }

    @Test
    public void emptyNotebookNameIsRefusedWithAMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // Goes through the real UI: the drawer's notebook entry, the list's create item, then the
        // rename dialog with a title of only spaces.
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

        // The refusal shows as a dialog whose message is the empty-title error; the checks after
        // it make sure no blank-titled notebook was stored and nothing is waiting in the queue.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_empty_notebook_title), message.getText().toString());
        assertEquals(0, count(NoteProvider.CONTENT_URI_NOTEBOOKS, "trim(title) = ?", ""));
        assertEquals(0, queueSize());
    }

    @Test
    public void tagRenamedAndDeletedShowsHereAndOnTheServer() {
        String tagId = tagId("errand");
        assertNotNull(tagId);
        // After the push, the rename must also rewrite the tag on the note: its server tag array
        // holds just chores.
        new RenameTagLoader(app, tagId, "errand", "chores").loadInBackground();
        assertNotNull(tagId("chores"));
        pushAll(service);
        waitFor(() -> serverHasTag("chores") && !serverHasTag("errand") && queueSize() == 0);
        assertEquals("[\"chores\"]", server.note("alice", noteId).get("tag").toString());

        // The tag id is looked up again by the new title before deleting, and the lookup
        // afterwards must give null.
        new DeleteTagLoader(app, tagId("chores"), "chores").loadInBackground();
        assertEquals(null, tagId("chores"));
        pushAll(service);
        waitFor(() -> !serverHasTag("chores") && queueSize() == 0);
    }

    @Test
    public void noteMovedToTrashAndBackShowsHereAndOnTheServer() {
        // recycle flips to 1 on trashing and back to 0 on restore, both locally and, after each
        // push, on the server.
        new MoveNoteToTrashLoader(app).setNoteId(noteId).loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTES, "object_id = ? and recycle = 1", noteId));
        pushAll(service);
        waitFor(() -> server.note("alice", noteId).get("recycle").getAsBoolean() && queueSize() == 0);

        new RestoreNoteLoader(app).setNoteId(noteId).loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTES, "object_id = ? and recycle = 0", noteId));
        pushAll(service);
        waitFor(() -> !server.note("alice", noteId).get("recycle").getAsBoolean() && queueSize() == 0);
    }

    @Test
    public void shortcutAddedAndRemovedShowsHereAndOnTheServer() {
        // The shortcut is keyed by the note id and the NOTE category for both creating and
        // deleting.
        new CreateShortcutLoader(app, noteId, ShortcutDao.Category.NOTE).loadInBackground();
        assertEquals(1, count(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ?", noteId));
        pushAll(service);
        waitFor(() -> server.shortcuts("alice").size() == 1 && queueSize() == 0);

        new DeleteShortcutLoader(app, noteId, ShortcutDao.Category.NOTE).loadInBackground();
        assertEquals(0, count(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ?", noteId));
        pushAll(service);
        waitFor(() -> server.shortcuts("alice").isEmpty() && queueSize() == 0);
    }

    @Test
    public void drawerCountsAndEachEntryListWhatTheServerHolds() {
        // Seeds a second user bob who shares a notebook and a single note read-only with alice;
        // alice gets Archive with a note tagged errand/shop, a note deleted with true, her
        // Groceries shared read-write with bob, and a shortcut to Archive.
        server.addUser("bob", "secret", null);
        String plans = server.createNotebook("bob", "Plans");
        server.createNote("bob", plans, "Trip", "<p>tent</p>");
        server.share("bob", plans, "alice", "ro");
        String archive = server.createNotebook("alice", "Archive");
        String letters = server.createNote("alice", archive, "Letters", "<p>old</p>");
        server.setNoteTags("alice", letters, "errand/shop");
        server.deleteNote("alice", server.createNote("alice", null, "Receipt", "<p>paid</p>"), true);
        server.share("alice", noteId, "bob", "rw");
        server.addShortcut("alice", archive);
        server.share("bob", server.createNote("bob", null, "Recipe", "<p>soup</p>"), "alice", "ro");
        // The pull is done only once bob's shared note, the trashed Receipt and the shortcut have
        // all arrived, so the drawer badges below can settle.
        pull(() -> count(NoteProvider.CONTENT_URI_NOTES, "title = ?", "Trip") == 1
                && count(NoteProvider.CONTENT_URI_NOTES, "title = ? and recycle = 1", "Receipt") == 1
                && count(NoteProvider.CONTENT_URI_SHORTCUTS, "ref_object_id = ?", archive) == 1);

        // Tapping a drawer entry replaces the left pane; a row opened inside it is left again with
        // popBackStackImmediate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        View drawer = main.findViewById(R.id.drawer);
        // Groceries and Letters; the default notebook and Archive; errand and errand/shop; Bob's
        // notebook and the notes he shares one by one.
        waitFor(() -> "2".equals(badge(drawer, R.id.all_notes)) && "2".equals(badge(drawer, R.id.notebook))
                && "2".equals(badge(drawer, R.id.tag)) && "2".equals(badge(drawer, R.id.joined))
                && "1".equals(badge(drawer, R.id.shortcut)));

        // All notes lists alice's two live notes only: neither the trashed Receipt nor bob's
        // notes.
        assertEquals("[Groceries, Letters]", open(main, drawer, R.id.all_notes, 0));
        // min 0 only waits for at least one row of the notebook list before its rows are opened.
        open(main, drawer, R.id.notebook, 0);
        assertEquals("[Letters]", openRow(main, "Archive"));
        main.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("[Receipt]", openRow(main, app.getString(R.string.trashcan)));
        main.getSupportFragmentManager().popBackStackImmediate();
        // The shared-notes row lists Groceries, the one note alice shares.
        assertEquals("[Groceries]", openRow(main, app.getString(R.string.all_shared_notes)));
        open(main, drawer, R.id.tag, 0);
        assertEquals("[Groceries]", openRow(main, "errand"));
        // The subtag item widens the errand list to its subtags, so Letters (tagged errand/shop)
        // joins Groceries; the wait for two rows covers the reload.
        leftList(main).onOptionsItemSelected(new RoboMenuItem(R.id.subtag));
        waitFor(() -> rows(main).size() == 2);
        assertEquals("[Groceries, Letters]", rows(main).toString());
        // The shortcut list's Archive row opens the same notebook the notebook list opened.
        open(main, drawer, R.id.shortcut, 0);
        assertEquals("[Letters]", openRow(main, "Archive"));
        open(main, drawer, R.id.joined, 0);
        // Bob's notebook Plans opens onto Trip; the joined-notes row opens onto the note bob
        // shares on its own.
        assertEquals("[Trip]", openRow(main, "Plans"));
        main.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("[Recipe]", openRow(main, app.getString(R.string.all_joined_notes)));
    }

    @Test
    public void drawerPlainNoteButtonOpensTheEditorOnANewNoteInTheDefaultNotebook() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        // Drains the activities started during setup, so the next started activity read is the one
        // the button starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        main.findViewById(R.id.new_plain).performClick();
        Intent[] editor = new Intent[1];
        waitFor(() -> (editor[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(EditorActivity.class.getName(), editor[0].getComponent().getClassName());
        assertEquals(105, editor[0].getIntExtra("action", -1));
        assertEquals(200, editor[0].getIntExtra("editAction", -1));
        String newId = editor[0].getStringExtra("noteId");
        String notebookId = editor[0].getStringExtra("notebookId");
        // The note id and notebook id from the intent must both exist in the provider, with the
        // new note placed in that notebook.
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTES, "object_id = ? and parent_id = ?", newId, notebookId));
        assertEquals(1, count(NoteProvider.CONTENT_URI_NOTEBOOKS, "object_id = ?", notebookId));
    }

    @Test
    public void sortDialogAndViewToggleReorderAndSwitchTheNoteList() throws InterruptedException {
        Thread.sleep(1100); // times are in seconds: Zucchini is then newer than Groceries
        server.createNote("alice", null, "Zucchini", "<p>green</p>");
        // The pull waits only until Zucchini is local.
        pull(() -> count(NoteProvider.CONTENT_URI_NOTES, "title = ?", "Zucchini") == 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // min 1 waits for both notes; the note list opens in its card view, newest first.
        assertEquals("[Zucchini, Groceries]", open(main, main.findViewById(R.id.drawer), R.id.all_notes, 1));
        assertEquals(R.id.gv_notes, shownList(main).getId());

        // Choosing name and ascending in the sort dialog must reorder the list alphabetically.
        leftList(main).onOptionsItemSelected(new RoboMenuItem(R.id.sort));
        idle();
        View dialog = main.getSupportFragmentManager().findFragmentByTag(NoteSortOptionDialogFragment.TAG).getView();
        dialog.findViewById(R.id.name).performClick();
        dialog.findViewById(R.id.asc).performClick();
        dialog.findViewById(R.id.ok).performClick();
        waitFor(() -> "[Groceries, Zucchini]".equals(rows(main).toString()));

        // The view toggle switches to the plain list (lv_notes) and keeps the order just chosen.
        leftList(main).onOptionsItemSelected(new RoboMenuItem(R.id.view));
        idle();
        assertEquals(R.id.lv_notes, shownList(main).getId());
        assertEquals("[Groceries, Zucchini]", rows(main).toString());
    }

    @Test
    public void notebooksAddedToANewAndAnExistingStackShowUnderItAndOnTheServer() {
        String archive = server.createNotebook("alice", "Archive");
        pull(() -> count(NoteProvider.CONTENT_URI_NOTEBOOKS, "title = ?", "Archive") == 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // min 1 waits for at least two notebook rows: Archive and the default notebook.
        open(main, main.findViewById(R.id.drawer), R.id.notebook, 1);

        StackListDialogFragment stacks = rowMenu(main, "Archive", R.id.add_to_stack);
        // The edit button asks for a new stack name in an AlertDialog; once saved, the Travel
        // header shows directly above Archive.
        stacks.getView().findViewById(R.id.edit).performClick();
        idle();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.title)).setText("Travel");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(main).indexOf("Travel") == rows(main).indexOf("Archive") - 1);

        // The default notebook's row shows its server title, or the default_notebook string when
        // that title is empty.
        String preset = server.notebook("alice", server.defaultNotebookId("alice")).get("title").getAsString();
        String presetRow = preset.isEmpty() ? app.getString(R.string.default_notebook) : preset;
        stacks = rowMenu(main, presetRow, R.id.add_to_stack);
        ListView names = stacks.getView().findViewById(R.id.lv_stacks);
        // The stack dialog now lists exactly one stack, Travel, which is picked before OK.
        waitFor(() -> names.getCount() == 1);
        names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
        stacks.getView().findViewById(R.id.ok).performClick();
        // Both notebooks now carry stack Travel locally, and the default notebook's row sits under
        // the Travel header.
        waitFor(() -> count(NoteProvider.CONTENT_URI_NOTEBOOKS, "stack = ?", "Travel") == 2
                && rows(main).indexOf("Travel") < rows(main).indexOf(presetRow));

        // Pushes until the queue is empty and both server notebooks report stack Travel.
        pushUntil(service, () -> queueSize() == 0 && "Travel".equals(stackOf(server.notebook("alice", archive)))
                && "Travel".equals(stackOf(server.notebook("alice", server.defaultNotebookId("alice")))));
    }

    @Test
    public void notesSelectedInTheListAreMovedAndTrashedAndTheServerFollows() {
        String archive = server.createNotebook("alice", "Archive");
        String letters = server.createNote("alice", null, "Letters", "<p>old</p>");
        pull(() -> count(NoteProvider.CONTENT_URI_NOTES, "title = ?", "Letters") == 1
                && count(NoteProvider.CONTENT_URI_NOTEBOOKS, "title = ?", "Archive") == 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        View drawer = main.findViewById(R.id.drawer);
        open(main, drawer, R.id.all_notes, 1);

        // With no titles, select picks select all, so Groceries and Letters are both moved to
        // Archive.
        select(main);
        actionItem(main, R.id.move);
        chooseInCopyMoveDialog(main, "Archive");
        pushUntil(service, () -> archive.equals(server.note("alice", noteId).get("parent_id").getAsString())
                && archive.equals(server.note("alice", letters).get("parent_id").getAsString()));

        // Only Letters is selected and trashed; Groceries must stay in the list and stay out of
        // the server trash.
        select(main, "Letters");
        actionItem(main, R.id.move_to_trash);
        waitFor(() -> "[Groceries]".equals(rows(main).toString()));
        pushUntil(service, () -> server.note("alice", letters).get("recycle").getAsBoolean() && queueSize() == 0);
        assertTrue(!server.note("alice", noteId).get("recycle").getAsBoolean());
    }

    /**
     * Both copies are made in the same millisecond: the loaders' package is instrumented, so they
     * read Robolectric's clock, which only moves when the test idles the main looper.
     */
    @Test
    @Config(instrumentedPackages = "com.zalvono.dsnote.loaders")
    public void twoNotesCopiedInTheSameMillisecondGiveTwoCopiesHereAndOnTheServer() throws InterruptedException {
        String archive = server.createNotebook("alice", "Archive");
        server.createNote("alice", null, "Letters", "<p>old</p>");
        pull(() -> count(NoteProvider.CONTENT_URI_NOTES, "title = ?", "Letters") == 1
                && count(NoteProvider.CONTENT_URI_NOTEBOOKS, "title = ?", "Archive") == 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        open(main, main.findViewById(R.id.drawer), R.id.all_notes, 1);

        select(main);
        actionItem(main, R.id.copy);
        chooseInCopyMoveDialog(main, "Archive");
        // Waits without idling the main looper, so the clock stands still while the copy runs.
        long end = System.currentTimeMillis() + 5_000;
        // The loop ends after 5 seconds at most; the assertion right after it fails if both copies
        // are not there by then.
        while (count(NoteProvider.CONTENT_URI_NOTES, "parent_id = ?", archive) < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        assertEquals(2, count(NoteProvider.CONTENT_URI_NOTES, "parent_id = ?", archive));
        // Both copies must reach the server as two separate notes under Archive.
        pushUntil(service, () -> queueSize() == 0 && server.notes("alice").stream()
                .filter(n -> archive.equals(n.get("parent_id").getAsString())).count() == 2);
    }

    @Test
    public void notesSelectedInTheTrashAreRestoredOrDeletedForGoodAndTheServerFollows() {
        String receipt = server.createNote("alice", null, "Receipt", "<p>paid</p>");
        String draft = server.createNote("alice", null, "Draft", "<p>maybe</p>");
        server.deleteNote("alice", receipt, true);
        server.deleteNote("alice", draft, true);
        pull(() -> count(NoteProvider.CONTENT_URI_NOTES, "recycle = ?", "1") == 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        open(main, main.findViewById(R.id.drawer), R.id.notebook, 1);
        // The trash is opened from its row in the notebook list.
        openRow(main, app.getString(R.string.trashcan));

        select(main, "Receipt");
        // Recovering Receipt leaves only Draft in the trash view.
        actionItem(main, R.id.recover);
        waitFor(() -> "[Draft]".equals(rows(main).toString()));
        select(main, "Draft");
        // Deleting for good asks for confirmation; the positive button of the latest dialog
        // confirms it.
        actionItem(main, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(main).isEmpty());

        // On the server Receipt must be out of the trash and Draft gone from alice's notes
        // altogether.
        pushUntil(service, () -> !server.note("alice", receipt).get("recycle").getAsBoolean() && queueSize() == 0
                && server.notes("alice").stream().noneMatch(n -> draft.equals(n.get("object_id").getAsString())));
    }

    /**
     * Starts the service with the pull intent under a new start id, then waits on the caller's
     * condition rather than on the command itself.
     */
    private void pull(BooleanSupplier until) {
        service.withIntent(pullIntent()).startCommand(0, ++startId);
        waitFor(until);
    }

    /** Opens the row's menu and picks the item; returns the stack dialog it shows. */
    private StackListDialogFragment rowMenu(MainActivity main, String title, int itemId) {
        // Waits until the row is laid out as a child view, since only a laid-out row has an
        // options button to click.
        waitFor(() -> shown(main, row(main, title)) != null);
        shown(main, row(main, title)).findViewById(R.id.options).performClick();
        idle();
        // The options button opens a popup whose list holds MenuItem entries; they are matched by
        // id, and if an id repeats, the last match wins.
        ListView items = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        int item = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) item = i;
        }
        assertTrue("no such item in the row's menu", item >= 0);
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
        return (StackListDialogFragment) main.getSupportFragmentManager().findFragmentByTag(StackListDialogFragment.TAG);
    }

    /** The laid-out row view at this position of the shown list, or null. */
    private static View shown(MainActivity main, int position) {
        AbsListView list = shownList(main);
        return position < 0 ? null : list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * A missing stack and a JSON null stack both give null.
     */
    private static String stackOf(JsonObject notebook) {
        return notebook.get("stack") == null || notebook.get("stack").isJsonNull() ? null : notebook.get("stack").getAsString();
    }

    /** Starts the list's select mode; with no titles picks "select all" in its spinner, else taps those rows. */
    private void select(MainActivity main, String... titles) {
        leftList(main).onOptionsItemSelected(new RoboMenuItem(R.id.select));
        idle();
        // The spinner is looked up in the whole window, because it sits in the select mode's bar
        // and not in the list fragment.
        Spinner spinner = main.getWindow().getDecorView().findViewById(R.id.spinner);
        // The mode starts with nothing selected.
        assertEquals(app.getString(R.string.no_item_selected), ((TextView) spinner.getSelectedView()).getText().toString());
        assertEquals(0, shownList(main).getCheckedItemCount());
        if (titles.length == 0) {
            // Item 0 of the spinner is the select-all entry.
            spinner.setSelection(0);
            idle();
        }
        AbsListView list = shownList(main);
        for (String title : titles) {
            // Each row is looked up again after the wait, because the list may still be loading
            // when select starts.
            waitFor(() -> shown(main, row(main, title)) != null);
            int row = row(main, title);
            list.performItemClick(shown(main, row), row, row);
        }
        idle();
        // The spinner's text must then show the checked count, formatted with
        // num_of_item_selected.
        assertEquals(String.format(app.getString(R.string.num_of_item_selected), list.getCheckedItemCount()),
                ((TextView) spinner.getSelectedView()).getText().toString());
    }

    /** Picks an item of the select mode's bar (from the bar or its overflow). */
    private static void actionItem(MainActivity main, int id) {
        assertTrue(perform(main.getWindow().getDecorView(), id));
        idle();
    }

    /**
     * Searches the view tree depth-first for the first ActionMenuView whose menu holds the id and
     * performs the item there; overflow items are in that menu too, so they are found though not
     * shown. Returns false when no such menu exists, which actionItem turns into a failed
     * assertion.
     */
    private static boolean perform(View view, int id) {
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            return ((ActionMenuView) view).getMenu().performIdentifierAction(id, 0);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (perform(((ViewGroup) view).getChildAt(i), id)) return true;
            }
        }
        return false;
    }

    /** Picks the notebook with this title in the open copy/move dialog and presses OK. */
    private static void chooseInCopyMoveDialog(MainActivity main, String title) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(CopyMoveDialogFragment.TAG);
        ListView notebooks = dialog.getView().findViewById(R.id.lv_notebooks);
        // Waits until the dialog's list has an adapter and the notebook appears in it, since the
        // list fills after the dialog opens.
        waitFor(() -> notebooks.getAdapter() != null && notebookRow(notebooks, title) >= 0);
        int row = notebookRow(notebooks, title);
        notebooks.performItemClick(notebooks.getAdapter().getView(row, null, notebooks), row, row);
        dialog.getView().findViewById(R.id.ok).performClick();
    }

    /**
     * Moves through each adapter row's cursor and compares its title column exactly, unlike row,
     * which matches a prefix; -1 when no row matches.
     */
    private static int notebookRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor cursor = (Cursor) list.getAdapter().getItem(i);
            if (title.equals(cursor.getString(cursor.getColumnIndex("title")))) return i;
        }
        return -1;
    }

    /** Taps a drawer entry and returns the titles its list shows once it has at least min rows. */
    private String open(MainActivity main, View drawer, int entry, int min) {
        // min 0 waits for one row and min 1 for two, since the count must exceed min.
        drawer.findViewById(entry).performClick();
        idle();
        waitFor(() -> rows(main).size() > min);
        return rows(main).toString();
    }

    /** Taps the list row whose title starts with this one and returns the note titles then shown. */
    private String openRow(MainActivity main, String title) {
        // The row is found by title prefix in the list currently shown, and must lead to a note
        // list with at least one row.
        waitFor(() -> row(main, title) >= 0);
        AbsListView list = shownList(main);
        int row = row(main, title);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        waitFor(() -> leftList(main) instanceof NoteListFragment && !rows(main).isEmpty());
        return rows(main).toString();
    }

    /**
     * The fragment in the left container; menu items are sent straight to its
     * onOptionsItemSelected.
     */
    private static Fragment leftList(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.left_container);
    }

    /** The shown list of the left pane (a note list shows either its list or its cards). */
    private static AbsListView shownList(MainActivity main) {
        // The ids are tried in order and the first visible list is returned; null when the pane
        // has no fragment, no view, or no visible list.
        Fragment fragment = leftList(main);
        View view = fragment == null ? null : fragment.getView();
        if (view == null) return null;
        for (int id : new int[]{R.id.lv_notes, R.id.gv_notes, R.id.lv_notebooks, R.id.lv_tags,
                R.id.lv_shortcuts, R.id.lv_joined}) {
            View list = view.findViewById(id);
            if (list != null && list.getVisibility() == View.VISIBLE) return (AbsListView) list;
        }
        return null;
    }

    /** The title each row of the shown list displays ("" for header rows). */
    private static List<String> titles(MainActivity main) {
        // Builds every row anew from the adapter with no recycled view, so rows scrolled out of
        // sight are read too. A row with a title view reads it, otherwise its head_title; an
        // absent or hidden view gives an empty string.
        List<String> titles = new ArrayList<>();
        AbsListView list = shownList(main);
        if (list == null || list.getAdapter() == null) return titles;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(row.findViewById(R.id.title) != null ? R.id.title : R.id.head_title);
            titles.add(title != null && title.getVisibility() == View.VISIBLE ? title.getText().toString() : "");
        }
        return titles;
    }

    /**
     * Returns the first non-empty title that starts with the given text, so Archive would also
     * match a longer title such as Archive 2. The index counts header rows, so it matches adapter
     * and list positions.
     */
    private static int row(MainActivity main, String title) {
        List<String> titles = titles(main);
        for (int i = 0; i < titles.size(); i++) {
            if (!titles.get(i).isEmpty() && titles.get(i).startsWith(title)) return i;
        }
        return -1;
    }

    /**
     * Drops the empty entries, so header rows with a hidden title do not show in the compared
     * lists.
     */
    private static List<String> rows(MainActivity main) {
        List<String> rows = titles(main);
        rows.removeIf(String::isEmpty);
        return rows;
    }

    /**
     * A hidden count gives an empty string, which fails every digit comparison in the drawer test.
     */
    private static String badge(View drawer, int entry) {
        TextView count = drawer.findViewById(entry).findViewById(R.id.item_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /**
     * The server notebook of alice with this title; the tests treat null as no such notebook.
     */
    private JsonObject serverNotebook(String title) {
        return titled(server.notebooks("alice"), title);
    }

    private boolean serverHasTag(String title) {
        return titled(server.tags("alice"), title) != null;
    }

    /**
     * The local tag_id for this tag title; null after the tag is deleted, as the tag test checks.
     */
    private String tagId(String title) {
        return local(NoteProvider.CONTENT_URI_TAGS, "tag_id", "title", title);
    }
}
