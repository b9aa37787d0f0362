/*
 * Robolectric tests that drive the phone note viewer through the shared JobSteps helpers. Each
 * test logs in, opens the note with openNote, works the menus and dialogs, runs the queued sync
 * push through SyncService, and then polls both the server and the local provider with waitFor.
 * The looper is paused, so every UI step is followed by idle() or a waitFor before any result is
 * read. RecordingWebView, installed as a shadow, collects the JavaScript the viewer evaluates, and
 * some tests answer those scripts through its stored callbacks. The viewer field is set only by
 * openNote, and the dialog helpers read it, so openNote must run first in every test.
 */
package com.zalvono.dsnote.fragments;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.activities.NoteActivity;
import com.zalvono.dsnote.models.TreeTag;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.views.TwoRowItem;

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

import java.util.Collections;
import java.util.Map;

/**
 * Viewing a note on a phone: opening it from the main screen, renaming and moving it from the
 * note menu, opening an encrypted note and following a note link, against the note-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = RecordingWebView.class)
public class NoteJobsTest {

    /**
     * Started fresh for each test in logIn and stopped in tearDown, so no notes or tokens carry
     * over from one test to the next.
     */
    private NoteServer server;
    private Application app;
    private String noteId;
    private String archiveId;
    /**
     * Null until openNote builds the NoteActivity; shownDialog and the dialog lookups in the tests
     * go through its fragment manager.
     */
    private NoteActivity viewer;

    @Before
    public void logIn() throws Exception {
        // The recorded scripts and callbacks are static and outlive a test, so they are emptied
        // first; otherwise a contains() check could match a script from an earlier test.
        RecordingWebView.scripts.clear();
        RecordingWebView.callbacks.clear();
        failOnCrashes();
        server = startServerWithAlice();
        // Every test works on this note, whose title and body the assertions below compare
        // against.
        noteId = server.createNote("alice", null, "Groceries", "<p>milk</p>");
        // The move and copy tests pick this notebook as their target, and the link test places a
        // second note in it.
        archiveId = server.createNotebook("alice", "Archive");
        app = appWithWorkManager();
    }

    @After
    public void tearDown() {
        // Stopping the server here keeps the next test's startServerWithAlice from meeting a
        // server that is still running.
        server.stop();
    }

    @Test
    public void noteOpensInTheViewerWithItsTitleAndText() throws Exception {
        openNote();

        // The title reaches the page as one exact script call, so an exact match on the whole
        // string is enough.
        assertTrue(RecordingWebView.scripts.contains("javascript:SynoEditor.setTitle('Groceries')"));
        // lastScriptStartingWith gives the newest matching script, or an empty string when none
        // matched (the encrypted test relies on this).
        String page = lastScriptStartingWith("javascript:SynoEditor.setHTML('");
        // Escaped for the script's string literal, as StringEscapeUtils.escapeEcmaScript does.
        assertTrue(page, page.contains("<p>milk<\\/p>"));
    }

    @Test
    public void noteRenamedFromTheNoteMenuShowsTheNewTitleAndReachesTheServer() throws Exception {
        NoteFragment note = openNote();

        // A RoboMenuItem carrying only the id is enough, because the handler branches on the item
        // id.
        note.onOptionsItemSelected(new RoboMenuItem(R.id.rename));
        // The rename dialog is added by a fragment transaction, which commits only once the paused
        // looper runs.
        idle();
        DialogFragment rename = (DialogFragment) viewer.getSupportFragmentManager()
                .findFragmentByTag(RenameDialogFragment.TAG);
        ((EditText) rename.getView().findViewById(R.id.title)).setText("Shopping");
        rename.getView().findViewById(R.id.ok).performClick();

        // Pressing OK changes the note only on the device; the server sees the new title after
        // this push runs.
        pushQueued();
        // The server is checked first, then the page's title script, then the local row, so all
        // three copies must agree on the new title.
        waitFor(() -> "Shopping".equals(server.note("alice", noteId).get("title").getAsString()));
        waitFor(() -> RecordingWebView.scripts.contains("javascript:SynoEditor.setTitle('Shopping')"));
        assertEquals("Shopping", localNote("title"));
    }

    @Test
    public void noteMovedToAnotherNotebookFromTheNoteMenuReachesTheServer() throws Exception {
        NoteFragment note = openNote();

        note.onOptionsItemSelected(new RoboMenuItem(R.id.move));
        idle();
        DialogFragment move = (DialogFragment) viewer.getSupportFragmentManager()
                .findFragmentByTag(CopyMoveDialogFragment.TAG);
        ListView notebooks = move.getView().findViewById(R.id.lv_notebooks);
        // The notebook list fills asynchronously, so the test waits for the adapter and for the
        // archive row before it reads a row index.
        waitFor(() -> notebooks.getAdapter() != null && rowOf(notebooks, archiveId) >= 0);
        int row = rowOf(notebooks, archiveId);
        // getView builds the row view directly, so the click works even when that row has not been
        // laid out; the position and the id are both the row index.
        notebooks.performItemClick(notebooks.getAdapter().getView(row, null, notebooks), row, row);
        move.getView().findViewById(R.id.ok).performClick();

        pushQueued();
        // A move shows up as the note's parent_id changing to the target notebook.
        waitFor(() -> archiveId.equals(server.note("alice", noteId).get("parent_id").getAsString()));
        assertEquals(archiveId, localNote("parent_id"));
    }

    @Test
    public void encryptedNoteOpensOnlyWithItsPasswordAndAVersionPreviewGivesBackItsToken() throws Exception {
        // Encrypting twice gives three versions: the plain original, then "pin 1234", then "pin
        // 5678", which is the current one.
        server.encryptNote("alice", noteId, "<p>pin 1234</p>", "hunter2");
        server.encryptNote("alice", noteId, "<p>pin 5678</p>", "hunter2");
        NoteFragment note = openNote();

        enterPassword("wrong");
        // After a wrong password an alert without a password field appears; this tells the error
        // alert apart from the prompt.
        waitFor(() -> shownAlert() != null && shownAlert().findViewById(R.id.password) == null);
        // A failed password must send no note body to the page at all.
        assertTrue(lastScriptStartingWith("javascript:SynoEditor.setHTML('").isEmpty());
        // Dismissing the error alert lets the viewer prompt again, and enterPassword then waits
        // for that prompt.
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        enterPassword("hunter2");
        // Only the newest version's text shows after the right password.
        waitFor(() -> lastScriptStartingWith("javascript:SynoEditor.setHTML('").contains("pin 5678"));

        // The older version's preview makes a token for its images and gives it back on closing.
        ListView versions = history(note, 3);
        // The password the viewer took is kept, so the preview decrypts without asking again.
        versions.performItemClick(versions.getAdapter().getView(1, null, versions), 1, 1);
        waitFor(() -> lastScriptStartingWith("javascript:SynoEditor.setHTML('").contains("pin 1234"));
        // Exactly one image token exists while the preview is open, and the count must drop back
        // to zero after the dismiss below.
        assertEquals(1, server.tokens(noteId));
        shownDialog(NoteDialogFragment.TAG).dismiss();
        waitFor(() -> server.tokens(noteId) == 0);
    }

    @Test
    public void findInNoteSearchesThePageAndStepsThroughTheMatches() throws Exception {
        // A null title leaves the title as it is; the new body holds two hits for "milk".
        server.updateNote("alice", noteId, null, "<p>milk and oat milk</p>");
        NoteFragment note = openNote();
        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is inflated after the page loads, so the find item may not exist yet.
        waitFor(() -> menu.findItem(R.id.content_search) != null);
        MenuItem find = menu.findItem(R.id.content_search);
        find.expandActionView();
        SearchView field = (SearchView) find.getActionView();

        // Passing false leaves the query unsubmitted; typing the text is enough to start the page
        // search.
        field.setQuery("milk", false);
        // The page's search() marks the hits and answers with their count and the current one.
        waitFor(() -> RecordingWebView.callbacks.containsKey("javascript:SynoEditor.search('milk')"));
        // Positions are zero-based while the counter counts from one: position 0 of size 2
        // displays "1/2".
        answer("javascript:SynoEditor.search('milk')", "{\"size\":2,\"position\":0}");
        TextView count = field.findViewById(R.id.search_result);
        assertEquals("1/2", count.getText().toString());

        // The real menu item is passed, so the enabled states checked below belong to the same
        // items.
        note.onOptionsItemSelected(menu.findItem(R.id.find_next));
        waitFor(() -> RecordingWebView.callbacks.containsKey("javascript:SynoEditor.findNext()"));
        answer("javascript:SynoEditor.findNext()", "{\"size\":2,\"position\":1}");
        assertEquals("2/2", count.getText().toString());
        // Position 1 of size 2 is the last hit, so find_next is disabled and find_previous stays
        // enabled.
        assertFalse(menu.findItem(R.id.find_next).isEnabled());
        assertTrue(menu.findItem(R.id.find_previous).isEnabled());

        find.collapseActionView();
        // Collapsing the find field clears the page's marks through resetSearch.
        waitFor(() -> RecordingWebView.scripts.contains("javascript:SynoEditor.resetSearch()"));
    }

    @Test
    public void nestedTagAddedFromNoteInfoReachesTheServer() throws Exception {
        server.setNoteTags("alice", noteId, "home");
        NoteFragment note = openNote();

        // infoRow reopens Info each time it is called, so the row shows freshly loaded values.
        TwoRowItem tagsRow = infoRow(note, R.id.tags);
        // The tags row fills asynchronously from the note's current tags.
        waitFor(() -> "home".equals(tagsRow.getInfo()));
        tagsRow.findViewById(R.id.edit).performClick();
        DialogFragment tags = shownDialog(TagEditDialogFragment.TAG);

        // The fab opens the tag-create dialog, and its parent row opens a picker of the existing
        // tags.
        tags.getView().findViewById(R.id.fab).performClick();
        DialogFragment create = shownDialog(TagCreateFragment.TAG);
        create.getView().findViewById(R.id.parent).findViewById(R.id.edit).performClick();
        DialogFragment parent = shownDialog(TagParentFragment.TAG);
        ListView parents = parent.getView().findViewById(R.id.lv_tags);
        // rowTitled matches only TreeTag items, and returns -1 until the tag list has loaded.
        waitFor(() -> rowTitled(parents, "home") >= 0);
        int row = rowTitled(parents, "home");
        parents.performItemClick(parents.getAdapter().getView(row, null, parents), row, row);
        idle();
        ((EditText) create.getView().findViewById(R.id.act_tag)).setText("errands");
        create.getView().findViewById(R.id.save).performClick();
        idle();
        // Saving the tag editor is what applies the new tag to the note; creating the tag alone
        // does not.
        tags.getView().findViewById(R.id.save).performClick();

        pushQueued();
        // The server keeps tags as a JSON array, so both the parent and the nested tag must be
        // listed, in this order.
        waitFor(() -> server.note("alice", noteId).get("tag").toString().equals("[\"home\",\"home/errands\"]"));
        assertEquals("[\"home\",\"home/errands\"]", localNote("tags"));
        // The Info row joins the tags with ", ".
        waitFor(() -> "home, home/errands".equals(tagsRow.getInfo()));
    }

    @Test
    public void noteCopiedAsEncryptedIsAnEncryptedNoteLocallyAndOnTheServer() throws Exception {
        NoteFragment note = openNote();

        // Copy-as-encrypted first asks for a password and only then for the target notebook.
        note.onOptionsItemSelected(new RoboMenuItem(R.id.copy_to_encrypt));
        DialogFragment password = shownDialog(EncryptDecryptDialogFragment.TAG);
        ((EditText) password.getView().findViewById(R.id.enter_password)).setText("hunter2");
        ((EditText) password.getView().findViewById(R.id.confirm_password)).setText("hunter2");
        password.getView().findViewById(R.id.ok).performClick();
        // The copy dialog opens after the password dialog has gone, so the test waits for that
        // before looking up the copy dialog.
        waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag(EncryptDecryptDialogFragment.TAG) == null);
        DialogFragment copy = shownDialog(CopyMoveDialogFragment.TAG);
        ListView notebooks = copy.getView().findViewById(R.id.lv_notebooks);
        waitFor(() -> notebooks.getAdapter() != null && rowOf(notebooks, archiveId) >= 0);
        int row = rowOf(notebooks, archiveId);
        notebooks.performItemClick(notebooks.getAdapter().getView(row, null, notebooks), row, row);
        copy.getView().findViewById(R.id.ok).performClick();

        pushQueued();
        JsonObject[] copied = new JsonObject[1];
        // The one-element array lets the lambda hand out the note it found; the copy's title is
        // the original title with " - Encrypted" appended.
        waitFor(() -> (copied[0] = titled(server.notes("alice"), "Groceries - Encrypted")) != null);
        JsonObject onServer = server.note("alice", copied[0].get("object_id").getAsString());
        assertEquals(archiveId, onServer.get("parent_id").getAsString());
        assertTrue(onServer.get("encrypt").getAsBoolean());
        // The plain word must not show up in the stored content, which confirms the server holds
        // the encrypted body.
        assertFalse(onServer.get("content").getAsString().contains("milk"));
        // try-with-resources closes the provider cursor even when an assertion fails.
        try (Cursor local = app.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                new String[]{"encrypt"}, "title = ?", new String[]{"Groceries - Encrypted"}, null)) {
            assertTrue(local.moveToFirst());
            // The local encrypt column stores the flag as 1.
            assertEquals(1, local.getInt(0));
        }
    }

    @Test
    public void olderVersionRestoredFromHistoryIsTheNoteAgainLocallyAndOnTheServer() throws Exception {
        // This adds a second version, so history holds two: "bread" on top and "milk" below it.
        server.updateNote("alice", noteId, null, "<p>bread</p>");
        NoteFragment note = openNote();

        ListView versions = history(note, 2);
        // Newest first: the second row is the note as it was created.
        versions.getAdapter().getView(1, null, versions).findViewById(R.id.options).performClick();
        idle();
        // The options button opens a popup window, not a dialog, so its list is taken from the
        // latest popup.
        ListView options = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        // Restoring is the first popup entry.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0); // restore

        // Both copies must go back to the original body, first on the server and then in local
        // storage.
        waitFor(() -> "<p>milk</p>".equals(server.note("alice", noteId).get("content").getAsString()));
        waitFor(() -> "<p>milk</p>".equals(NoteUtils.getContent(noteId)));
        // The open viewer reloads on the provider's change notice for the notes table, which
        // Robolectric does not pass on to an observer of the one note's URI; so it is not checked.
        waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag(HistoryListDialogFragment.TAG) == null);
    }

    @Test
    public void locationRemovedFromNoteInfoStaysRemovedAfterPushAndPull() throws Exception {
        // The note starts with a location, which the Info row shows as its name.
        server.setNoteLocation("alice", noteId, 56.8, -5.07, "Glen Nevis campsite");
        NoteFragment note = openNote();

        TwoRowItem location = infoRow(note, R.id.location);
        waitFor(() -> "Glen Nevis campsite".equals(location.getInfo()));
        location.findViewById(R.id.edit).performClick();
        DialogFragment map = shownDialog(MapDialogFragment.TAG);
        // Removing the location and then pressing OK is what saves the removal.
        map.getView().findViewById(R.id.remove_tag).performClick();
        map.getView().findViewById(R.id.ok).performClick();
        // One service, as on a device, so the pull runs after the push has finished.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        // Start id 1 belongs to the push; the pull below reuses the same service with start id 2.
        service.withIntent(nextPush()).startCommand(0, 1);
        // On the server a removed location is an empty string, not a missing field.
        waitFor(() -> server.note("alice", noteId).get("location").getAsString().isEmpty());

        // A null body leaves the content unchanged; the title change gives the pull something to
        // bring down.
        server.updateNote("alice", noteId, "Groceries list", null);
        service.withIntent(pullIntent()).startCommand(0, 2);
        // The new local title shows the pull has finished.
        waitFor(() -> "Groceries list".equals(localNote("title")));
        // Closing Info lets infoRow reopen it with values read after the pull.
        shownDialog(InfoDialogFragment.TAG).dismiss();
        idle();
        TwoRowItem pulled = infoRow(note, R.id.location);
        // The row shows the app's "none" text, so the pull did not bring the old location back.
        waitFor(() -> app.getString(R.string.none).equals(pulled.getInfo()));
    }

    @Test
    public void noteLinkOpensTheLinkedNoteAndALinkToAMissingNoteSaysItIsInvalid() throws Exception {
        // A second note, in the other notebook, serves as the link target.
        String tripId = server.createNote("alice", archiveId, "Trip", "<p>tickets</p>");
        WebView page = webViewIn(openNote().getView());
        // The target must exist locally before a tap on its link can be resolved.
        waitFor(() -> local(NoteProvider.CONTENT_URI_NOTES, "title", "object_id", tripId) != null);

        tapLink(page, "notestation://local/self/" + tripId);
        // A link naming a known note starts the viewer with that note's id as the noteId extra.
        assertEquals(tripId, nextStartedActivity(NoteActivity.class).getStringExtra("noteId"));

        // A suffix turns the link into an id that matches no note.
        tapLink(page, "notestation://local/self/" + tripId + "_gone");
        TextView title = shownAlert().findViewById(R.id.alertTitle);
        assertEquals(app.getString(R.string.invalid_note_link), title.getText().toString());
    }

    /** A tap on a link in the page, as the web view hands it to its client. */
    private static void tapLink(WebView page, String url) {
        // The request reports a GET in the main frame with a user gesture and no redirect, as a
        // real tap on a link does.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // Lets the click's activity start or alert run on the paused looper.
        idle();
    }

    /** Logs in from the login screen and opens the note as the main screen's list does on a phone. */
    private NoteFragment openNote() {
        // The login helper returns the intent for the screen that follows login, which is used to
        // build the main screen.
        Intent next = logInAsAlice(server);
        // The note list is stored asynchronously after login; the note's row must exist before its
        // parent_id is read below.
        waitFor(() -> localNote("object_id") != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        // The note is selected the way a phone selects it from the list, and this starts
        // NoteActivity.
        main.onNoteSelected(false, localNote("parent_id"), noteId, false);
        // The started intent is turned into a real activity; this is the only place viewer gets
        // set.
        viewer = Robolectric.buildActivity(NoteActivity.class, nextStartedActivity(NoteActivity.class)).setup().get();
        NoteFragment note = (NoteFragment) viewer.getSupportFragmentManager().findFragmentByTag(NoteFragment.TAG);
        // The viewer counts as ready once the read-only editor page has loaded, or, for an
        // encrypted note, once the password prompt has appeared instead.
        waitFor(() -> "file:///android_asset/editor/readonly.html".equals(
                        shadowOf(webViewIn(note.getView())).getLastLoadedUrl())
                || shownAlert() != null);
        idle();
        return note;
    }

    /** This row of the note's Info dialog, opened from the note menu. */
    private TwoRowItem infoRow(NoteFragment note, int row) {
        note.onOptionsItemSelected(new RoboMenuItem(R.id.info));
        // shownDialog waits until the dialog's view exists, since findViewById needs it.
        return shownDialog(InfoDialogFragment.TAG).getView().findViewById(row);
    }

    /** Info → history: the list of versions, newest first, once it holds them all. */
    private ListView history(NoteFragment note, int count) {
        infoRow(note, R.id.history).findViewById(R.id.edit).performClick();
        ListView versions = shownDialog(HistoryListDialogFragment.TAG).getView().findViewById(R.id.lv_history);
        // Waiting for the exact count keeps the row indexes the tests use fixed.
        waitFor(() -> versions.getAdapter() != null && versions.getAdapter().getCount() == count);
        return versions;
    }

    private void enterPassword(String password) {
        // The prompt is the alert that has a password field; the error alert has none.
        waitFor(() -> shownAlert() != null && shownAlert().findViewById(R.id.password) != null);
        AlertDialog prompt = shownAlert();
        ((EditText) prompt.findViewById(R.id.password)).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the sync push the app's loader queued, as the service would on a device. */
    private void pushQueued() {
        // A new service is built on every call, so start id 1 is always free.
        Robolectric.buildService(SyncService.class).create().withIntent(nextPush()).startCommand(0, 1);
    }

    /** Answers a script the viewer ran as the page would. */
    private static void answer(String script, String json) {
        // Tests wait for the script's key to be recorded before answering it.
        RecordingWebView.callbacks.get(script).onReceiveValue(json);
        idle();
    }

    private DialogFragment shownDialog(String tag) {
        // A one-element array lets the polling lambda keep the fragment it found.
        DialogFragment[] found = new DialogFragment[1];
        // Both the fragment and its view are required, because callers look up child views right
        // away.
        waitFor(() -> (found[0] = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && found[0].getView() != null);
        return found[0];
    }

    /**
     * Only TreeTag items are compared; -1 means no such tag is listed yet.
     */
    private static int rowTitled(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TreeTag && title.equals(((TreeTag) item).getTag().getTitle())) return i;
        }
        return -1;
    }

    private int rowOf(ListView list, String notebookId) {
        // The adapter is backed by a cursor, so item 0 gives that cursor, and it is null while the
        // list is empty.
        Cursor cursor = (Cursor) list.getAdapter().getItem(0);
        if (cursor == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The shared cursor is moved to each row in turn to read that row's object_id.
            cursor.moveToPosition(i);
            if (notebookId.equals(cursor.getString(cursor.getColumnIndex("object_id")))) return i;
        }
        return -1;
    }

    private String localNote(String column) {
        // Gives null while this note has no local row, which openNote relies on when it waits.
        return local(NoteProvider.CONTENT_URI_NOTES, column, "object_id", noteId);
    }
}
