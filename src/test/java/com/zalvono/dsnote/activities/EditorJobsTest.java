/*
 * Runs whole editor journeys under Robolectric with a paused main looper, against a test note
 * server. Each test logs in, reaches an EditorActivity by some route, and plays the page: it
 * answers the scripts the app sends and calls the SYNOHandler bridge. It then checks the local
 * providers, the screens and, after pushes by a SyncService, the server. The static lists
 * RecordingWebView.scripts and PageWebView.answers are shared by every WebView and are emptied
 * only in logIn. answer() reads answers at the position of the newest matching script, so each
 * helper must run after the step that sends its script.
 */
package com.zalvono.dsnote.activities;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.CreateEncryptDialogFragment;
import com.zalvono.dsnote.fragments.NoteFragment;
import com.zalvono.dsnote.fragments.NoteListFragment;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.AES256Cipher;
import com.zalvono.dsnote.utils.JavascriptHandler;
import com.zalvono.dsnote.utils.NoteUtils;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Writing notes in the editor against the note-server stand-in: a new note from the list menu or the
 * drawer, an existing note from the viewer's edit, a new encrypted note, the toolbar's note link,
 * todo and attachments, and paintings.
 * JavaScript does not run here: the test plays the page, answering the scripts the app sends
 * (evaluateJavascript callbacks) and calling the SYNOHandler bridge as editor.js does.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {EditorJobsTest.PageWebView.class, EditorJobsTest.DrawableSurfaceView.class})
public class EditorJobsTest {

    /**
     * Keeps every callback in the order of RecordingWebView.scripts, so the test can answer each
     * as the page would, a script sent twice included.
     */
    @Implements(WebView.class)
    public static class PageWebView extends RecordingWebView {
        /**
         * Static, so one list serves every WebView the test builds. A slot is set to null once
         * answered, and that is how indexOf tells answered scripts from waiting ones.
         */
        static final List<ValueCallback<String>> answers = new ArrayList<>();

        /**
         * Records the callback and never calls it, so nothing comes back from the page until the
         * test calls answer().
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            answers.add(callback);
            super.evaluateJavascript(script, callback);
        }
    }

    /** A surface that can be drawn on, as a device's is once shown; Robolectric's gives no canvas. */
    @Implements(SurfaceView.class)
    public static class DrawableSurfaceView extends ShadowSurfaceView {
        /**
         * Every lockCanvas wraps the same 360x640 bitmap, so strokes build up across frames as on
         * a real screen. The size matches the one given in paint's surfaceChanged.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Bitmap screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);

            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }
        };

        /**
         * getHolder and getFakeSurfaceHolder return the same holder. The callbacks the painter
         * registers through the view are then the ones paint() later fires by hand.
         */
        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** The page's command-state report (updateCommandState); the toolbar reads every one of these. */
    private static final String STATE = "{\"selection\":\"\",\"state\":{"
            + "\"bold\":{\"name\":\"bold\",\"value\":\"%s\"},"
            + "\"synofontsize\":{\"name\":\"synofontsize\",\"value\":\"syno-fontsize-x-small\"},"
            + "\"formatblock\":{\"name\":\"formatblock\",\"value\":\"p\"},"
            + "\"forecolor\":{\"name\":\"forecolor\",\"value\":\"\"},"
            + "\"backcolor\":{\"name\":\"backcolor\",\"value\":\"\"},"
            + "\"insertorderedlist\":{\"name\":\"insertorderedlist\",\"value\":\"false\"},"
            + "\"insertunorderedlist\":{\"name\":\"insertunorderedlist\",\"value\":\"false\"},"
            + "\"justifyleft\":{\"name\":\"justifyleft\",\"value\":\"false\"},"
            + "\"justifycenter\":{\"name\":\"justifycenter\",\"value\":\"false\"},"
            + "\"justifyright\":{\"name\":\"justifyright\",\"value\":\"false\"},"
            + "\"justifyfull\":{\"name\":\"justifyfull\",\"value\":\"false\"},"
            + "\"createlink\":{\"name\":\"createlink\",\"value\":\"\"},"
            + "\"linktext\":{\"name\":\"linktext\",\"value\":\"\"}}}";

    private NoteServer server;
    private Application app;
    // Object id of the "Groceries" note that logIn has the server create; the editing tests use it
    // to look up local note and file rows.
    private String noteId;
    private Intent mainIntent;
    // Set by the helpers that build the main screen; newNoteWithABoldWord... reads it later to
    // find the list entry.
    private MainActivity main;
    // Set only by editGroceries; the photo test needs that helper to have run before it taps an
    // image in the viewer.
    private NoteActivity viewer;
    // Created once and never started here; pushUntil drives it whenever a test waits for the
    // server.
    private ServiceController<SyncService> service;

    // Empties the static script lists first, since they outlive a test and stale entries would
    // shift answer()'s lookups.
    @Before
    public void logIn() throws Exception {
        RecordingWebView.scripts.clear();
        RecordingWebView.callbacks.clear();
        PageWebView.answers.clear();
        failOnCrashes();
        server = startServerWithAlice();
        noteId = server.createNote("alice", null, "Groceries", "<p>milk</p>");
        app = appWithWorkManager();
        mainIntent = logInAsAlice(server);
        // Waits until the first pull has stored the server's note locally, because later steps
        // read its parent_id from the provider.
        waitFor(() -> localNote(noteId, "object_id") != null);
        service = Robolectric.buildService(SyncService.class).create();
    }

    @After
    public void tearDown() {
        // Only the server is stopped; the static lists are left for the next logIn to clear.
        server.stop();
    }

    @Test
    public void newNoteWithABoldWordAndALinkShowsInTheListAndViewerAndReachesTheServer() {
        EditorActivity editor = newNoteFromTheListMenu();
        String newId = editor.getIntent().getStringExtra("noteId");

        // Bold from the toolbar; the page then reports the caret inside bold text.
        editor.findViewById(R.id.bold).performClick();
        // A toolbar press sends its command as a script and does not change the button state by
        // itself.
        assertTrue(RecordingWebView.scripts.contains("javascript:SynoEditor.execCommand('bold')"));
        // The page's report turns the bold button on: String.format puts "true" into the bold
        // entry's value.
        bridge(editor).updateCommandState(String.format(STATE, "true"));
        assertTrue(((android.widget.Checkable) editor.findViewById(R.id.bold)).isChecked());
        // A web link from the toolbar's link dialog.
        editor.findViewById(R.id.create_link).performClick();
        AlertDialog link = shownAlert();
        ((EditText) link.findViewById(R.id.url)).setText("example.com");
        ((EditText) link.findViewById(R.id.desc)).setText("Example");
        link.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(RecordingWebView.scripts.contains(
                "javascript:SynoEditor.execCommand('createlink','http:\\/\\/example.com','Example')"));

        // Done from the menu, with the page answering getModifiedHTML with this title and content.
        save(editor, "Trip plan", "<p>Pack <b>boots</b>, see <a href=\"http://example.com\">Example</a></p>");

        // The new title showing in the main screen's list proves the note was stored locally.
        waitFor(() -> viewShowingText(main.getWindow().getDecorView(), "Trip plan") != null);
        // Opens the new note in the viewer by its id and the notebook id stored for it.
        main.onNoteSelected(false, localNote(newId, "parent_id"), newId, false);
        Intent open = nextStartedActivity(NoteActivity.class);
        Robolectric.buildActivity(NoteActivity.class, open).setup();
        // The viewer escapes the closing tag as <\/b> in its setHTML script, as it does every
        // slash.
        waitFor(() -> RecordingWebView.scripts.contains("javascript:SynoEditor.setTitle('Trip plan')")
                && lastScriptStartingWith("javascript:SynoEditor.setHTML('").contains("<b>boots<\\/b>"));

        // Each check that fails runs another push before it is tried again, until the server's
        // copy holds the bold word.
        pushUntil(service, () -> serverNote("Trip plan") != null
                && serverNote("Trip plan").get("content").getAsString().contains("<b>boots</b>"));
        assertTrue(serverNote("Trip plan").get("content").getAsString().contains("href=\"http://example.com\""));
    }

    @Test
    public void noteEditedFromTheViewerChangesOnTheServer() {
        EditorActivity editor = editGroceries();
        Intent edit = editor.getIntent();
        // The value the viewer's edit item puts in the editAction extra of the intent that opens
        // the editor.
        assertEquals(201, edit.getIntExtra("editAction", 0));
        assertTrue(RecordingWebView.scripts.contains("javascript:SynoEditor.setTitle('Groceries')"));
        assertTrue(lastScriptStartingWith("javascript:SynoEditor.setHTML('").contains("<p>milk<\\/p>"));

        save(editor, "Groceries", "<p>milk and eggs</p>");
        // Hands the editor's result back to the viewer, as the system would when the editor
        // finishes.
        shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        // The viewer scrolls back to the position the editor reported; save answered getScrollTop
        // with "0", so it sends scrollTo('0','false').
        assertTrue(RecordingWebView.scripts.contains("javascript:SynoEditor.scrollTo('0','false')"));

        // The server's content must gain the word added in the editor.
        pushUntil(service, () -> server.note("alice", noteId).get("content").getAsString().contains("eggs"));
    }

    @Test
    public void newEncryptedNoteAsksForThePasswordTwiceAndRefusesTwoThatDiffer() {
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        main.getSupportFragmentManager().findFragmentByTag(NoteListFragment.TAG)
                .onOptionsItemSelected(new RoboMenuItem(R.id.create_note_ciphertext));
        idle();
        DialogFragment ask = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CreateEncryptDialogFragment.TAG);
        ((EditText) ask.getView().findViewById(R.id.enter_password)).setText("hunter2");
        ((EditText) ask.getView().findViewById(R.id.confirm_password)).setText("hunter3");
        // "hunter2" against "hunter3": the OK tap must show an error and start nothing.
        ask.getView().findViewById(R.id.ok).performClick();
        idle();
        TextView message = shownAlert().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_password_inconsistent), message.getText().toString());
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reading the next started activity also removes it, so an editor started here would make
        // this fail.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        ((EditText) ask.getView().findViewById(R.id.confirm_password)).setText("hunter2");
        // With the confirmation now matching, the same dialog starts the editor.
        ask.getView().findViewById(R.id.ok).performClick();
        EditorActivity editor = openEditor();
        assertTrue(editor.getIntent().getBooleanExtra("encrypt", false));
        save(editor, "Safe", "<p>pin 1234</p>");

        // Stored encrypted with the password given twice.
        pushUntil(service, () -> serverNote("Safe") != null && "<p>pin 1234</p>".equals(
                noteserver.Crypto.noteDecrypt(serverNote("Safe").get("content").getAsString(), "hunter2")));
        assertTrue(serverNote("Safe").get("encrypt").getAsBoolean());
    }

    @Test
    public void encryptedNoteThatTheSentKeyDoesNotOpenGoesOutAsItIs() throws Exception {
        // Encrypts with one password and hands replaceEncryptNoteLink a different one; the sealed
        // text must come back unchanged.
        String sealed = new AES256Cipher().encrypt("<p>pin 1234</p>", "hunter2");
        assertEquals(sealed, NoteUtils.replaceEncryptNoteLink(app, sealed, "hunter3"));
    }

    @Test
    public void editorLinksAnotherNoteMakesATodoOfTheSelectionAndListsAnAttachedFile() throws Exception {
        // A new note from the drawer's quick-create button this time.
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        // The drawer's quick-create button; openEditor picks up the editor it starts.
        main.findViewById(R.id.new_plain).performClick();
        EditorActivity editor = openEditor();

        // Link to another note: its notebook, then the note, from the note-link dialog.
        editor.findViewById(R.id.note_link).performClick();
        idle();
        DialogFragment links = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(com.zalvono.dsnote.fragments.NoteLinkDialogFragment.TAG);
        // The stored note was made with no notebook, so its notebook's title is read from the
        // server by the parent id the local row holds.
        String notebook = server.notebook("alice", localNote(noteId, "parent_id")).get("title").getAsString();
        tapRow(links, R.id.notebooks, notebook);
        tapRow(links, R.id.notes, "Groceries");
        assertTrue(RecordingWebView.scripts.contains("javascript:SynoEditor.execCommand('createlink',"
                + "'notestation:\\/\\/local\\/self\\/" + noteId + "','Groceries')"));

        // A todo from the selected text.
        bridge(editor).updateCommandState(String.format(STATE, "false").replace(
                "\"selection\":\"\"", "\"selection\":\"buy bread\""));
        editor.findViewById(R.id.todo).performClick();
        waitFor(() -> app.getString(R.string.editor_todo_created).equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        pushUntil(service, () -> server.todos("alice").stream().anyMatch(t -> "buy bread".equals(t.get("title").getAsString())));

        // A file chosen from the attachment menu, then the note's attachment list from the same menu.
        java.io.File file = java.io.File.createTempFile("receipt", ".txt");
        java.nio.file.Files.write(file.toPath(), "bread 2.10".getBytes());
        // Item 4 of the attachment menu must start an ACTION_GET_CONTENT picker; the assert below
        // pins that.
        chooseFromAttachmentMenu(editor, 4);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // After taking the file the editor asks the page for its HTML; an untitled, empty page is
        // enough here.
        answer("javascript:SynoEditor.getHTML(", page("Untitled", ""));
        // Item 5 of the same menu opens the note's attachment list dialog.
        chooseFromAttachmentMenu(editor, 5);
        DialogFragment attachments = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(com.zalvono.dsnote.fragments.EditorAttachmentListDialogFragment.TAG);
        String newId = editor.getIntent().getStringExtra("noteId");
        // Waits for the file's local row and then for a list row showing its file name.
        waitFor(() -> localFile(newId, "filename") != null
                && rowShowing(attachments, R.id.lv_attachments, localFile(newId, "filename")) != null);
    }

    // Opens the toolbar's attachment menu and taps the option at this index.
    private void chooseFromAttachmentMenu(EditorActivity editor, int item) {
        editor.findViewById(R.id.attachment).performClick();
        idle();
        choose(item);
    }

    /** Taps this item of the option list shown. */
    private static void choose(int item) {
        android.widget.ListView options = shownAlert().getListView();
        // performItemClick needs a row view, so the adapter builds a fresh one for the index.
        options.performItemClick(options.getAdapter().getView(item, null, options), item, item);
        idle();
    }

    /** Taps the row showing this text in a list of the note-link dialog, once its loader has filled it. */
    private void tapRow(DialogFragment dialog, int listId, String text) {
        // A one-slot array lets the lambda hand the row it found out to the click below.
        View[] row = new View[1];
        waitFor(() -> (row[0] = rowShowing(dialog, listId, text)) != null);
        row[0].performClick();
        idle();
    }

    /** The row of the dialog's list that shows this text, the list laid out as on a phone. */
    private static View rowShowing(DialogFragment dialog, int listId, String text) {
        // Null until the dialog's list exists, so waitFor simply polls again.
        ViewGroup list = dialog.getView().findViewById(listId);
        if (list == null) return null;
        // A ListView creates its children only on layout, so the list is measured and laid out at
        // a fixed 360x640 before its rows are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (viewShowingText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paintingAndPhotoGoIntoTheNoteAndThePhotosOriginalIsSavedIntoDownload() throws Exception {
        EditorActivity editor = editGroceries();
        // Draws in the painter at offset 40 and places the result in the page; the local file row
        // it makes holds the PNG.
        String ref = addPainting(editor);

        byte[] png = java.nio.file.Files.readAllBytes(new java.io.File(localFile(noteId, "path")).toPath());
        Bitmap drawn = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(drawn);
        // Looks for any pixel that is not opaque white (0xFFFFFFFF) and stops at the first one
        // found.
        boolean inked = false;
        for (int x = 0; x < drawn.getWidth() && !inked; x++) {
            for (int y = 0; y < drawn.getHeight() && !inked; y++) {
                inked = drawn.getPixel(x, y) != 0xFFFFFFFF;
            }
        }
        assertTrue("the painting is blank", inked);

        // A photo from the gallery beside it.
        java.io.File photo = java.io.File.createTempFile("beach", ".jpg");
        // An 8x6 black JPEG written by ImageIO, used as the gallery photo.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", photo);
        // Item 2 of the attachment menu starts the gallery picker whose result is faked below.
        chooseFromAttachmentMenu(editor, 2);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        // The page answer keeps the painting in place, and its ref lands in the images list
        // through page().
        answer("javascript:SynoEditor.getHTML(", page("Groceries", "<p>milk<img ref=\"" + ref + "\" class=\"painting\"></p>"));
        waitFor(() -> lastScriptStartingWith("javascript:SynoEditor.execCommand('insertImage'").length() > 0);
        // Keeps what follows the last "','" up to the closing "')": a script ending in
        // ",'file:\/\/a.jpg','r7')" gives "r7", the photo's ref.
        String photoRef = lastScriptStartingWith("javascript:SynoEditor.execCommand('insertImage'").replaceAll(".*','(.*)'\\)$", "$1");

        save(editor, "Groceries", "<p>milk<img ref=\"" + ref + "\" class=\"painting\"><img ref=\"" + photoRef + "\"></p>");
        // Both the painting and the photo must be on the server, and the content must still hold
        // the painting's ref.
        pushUntil(service, () -> server.note("alice", noteId).getAsJsonObject("attachment").size() == 2
                && server.note("alice", noteId).get("content").getAsString().contains(ref));

        // Tapped in the viewer, the photo's "save original file" brings the server's copy into Download.
        // Neither the photo's name nor the downloaded copy has an extension.
        downloadsStore("");
        // The photo's local row gets a remote file id only once the push has uploaded it.
        waitFor(() -> photoFile("remote_file_id", photoRef) != null);
        // The viewer from editGroceries is still open and shows this note.
        NoteFragment note = (NoteFragment) viewer.getSupportFragmentManager().findFragmentByTag(NoteFragment.TAG);
        ((JavascriptHandler) shadowOf(webViewIn(note.getView())).getJavascriptInterface("SYNOHandler"))
                .tapImage("{\"src\":\"file://" + photoFile("path", photoRef) + "\",\"ref\":\"" + photoRef + "\"}");
        idle();
        // The photo's option list, where item 1 is the "save original file" option.
        choose(1);
        String name = photoFile("filename", photoRef);
        String[] id = new String[1];
        // Finds the Download entry by the photo's stored file name and keeps its _id to open it.
        waitFor(() -> (id[0] = local(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "_id", "_display_name", name)) != null);
        try (java.io.InputStream saved = app.getContentResolver().openInputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Long.parseLong(id[0])))) {
            // The saved bytes must equal the JPEG written above, byte for byte.
            assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), saved.readAllBytes());
        }
    }

    // A column of the local file row with this ref.
    private static String photoFile(String column, String ref) {
        return local(NoteProvider.CONTENT_URI_FILES, column, "ref", ref);
    }

    /** Robolectric's own graphics here: the native ones cannot read a file back on this JVM. */
    @Test
    public void paintingTappedInTheNoteIsEditedInThePainterAndReplacedOnTheServer() {
        // Paints at offset 40 and pushes until the server holds exactly this one attachment.
        EditorActivity editor = editGroceries();
        String ref = addPainting(editor);
        pushUntil(service, () -> server.note("alice", noteId).getAsJsonObject("attachment").size() == 1);
        String fileId = server.note("alice", noteId).getAsJsonObject("attachment").keySet().iterator().next();
        // The server's bytes before the repaint, compared against after it.
        byte[] first = server.attachment(noteId, fileId);

        // Taps the painting through the editor's bridge, as the page does, with its local path and
        // ref.
        bridge(editor).tapPainting("{\"src\":\"file://" + localFile(noteId, "path") + "\",\"ref\":\"" + ref + "\"}");
        Intent again = nextStartedActivity(PainterActivity.class);
        assertEquals(localFile(noteId, "path"), again.getStringExtra("filePath"));
        // Repaints at offset 150, away from the first strokes, so the new PNG's bytes must differ.
        shadowOf(editor).receiveResult(again, Activity.RESULT_OK, paint(again, 150));
        answer("javascript:SynoEditor.getHTML(", page("Groceries", "<p>milk<img ref=\"" + ref + "\" class=\"painting\"></p>"));
        // Pushes until the attachment under the same file id changes; the count check that follows
        // shows it was replaced rather than added.
        pushUntil(service, () -> !java.util.Arrays.equals(first, server.attachment(noteId, fileId)));
        assertEquals(1, server.note("alice", noteId).getAsJsonObject("attachment").size());
    }

    /** The main screen's note list menu: new note; returns the editor it opens. */
    private EditorActivity newNoteFromTheListMenu() {
        // Builds the main screen and uses the note list fragment's menu item to create a plain
        // note.
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        main.getSupportFragmentManager().findFragmentByTag(NoteListFragment.TAG)
                .onOptionsItemSelected(new RoboMenuItem(R.id.create_note_plaintext));
        return openEditor();
    }

    /** Opens the stored note from the main screen in the viewer, and the editor from its edit item. */
    private EditorActivity editGroceries() {
        // Opens the stored note from the main screen, builds the viewer it starts and waits for
        // the note's HTML in the page.
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        main.onNoteSelected(false, localNote(noteId, "parent_id"), noteId, false);
        viewer = Robolectric.buildActivity(NoteActivity.class, nextStartedActivity(NoteActivity.class)).setup().get();
        NoteFragment note = (NoteFragment) viewer.getSupportFragmentManager().findFragmentByTag(NoteFragment.TAG);
        waitFor(() -> !lastScriptStartingWith("javascript:SynoEditor.setHTML('").isEmpty());
        note.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        // The viewer asks the page for its scroll position before it starts the editor; "120" is
        // the page's reply.
        answer("javascript:SynoEditor.getScrollTop(", "120");
        return openEditor();
    }

    /** A painting from the toolbar's painter, placed in the page; returns its ref. */
    private String addPainting(EditorActivity editor) {
        // The toolbar's painter button starts PainterActivity for a result.
        editor.findViewById(R.id.painter).performClick();
        Intent paint = nextStartedActivity(PainterActivity.class);
        shadowOf(editor).receiveResult(paint, Activity.RESULT_OK, paint(paint, 40));
        // Once the painting is saved, the editor asks the page for its HTML before inserting the
        // image.
        answer("javascript:SynoEditor.getHTML(", page("Groceries", "<p>milk</p>"));
        waitFor(() -> lastScriptStartingWith("javascript:SynoEditor.execCommand('insertPainting'").length() > 0);
        // The note's local file row gives the ref that the insertPainting script must end with.
        String ref = localFile(noteId, "ref");
        assertNotNull(ref);
        assertTrue(lastScriptStartingWith("javascript:SynoEditor.execCommand('insertPainting'").endsWith("','" + ref + "')"));
        return ref;
    }

    /** Draws a few strokes in the painter the editor started and presses done; returns its result. */
    private Intent paint(Intent started, float at) {
        // Builds the painter from the intent the editor started.
        PainterActivity painter = Robolectric.buildActivity(PainterActivity.class, started).setup().get();
        SurfaceView surface = painter.findViewById(R.id.drawing_surface);
        // Fires surfaceCreated and surfaceChanged at 360x640 on every registered callback, as a
        // device does when the surface appears; drawing starts only after that.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, 360, 640);
        }
        idle();
        // Three strokes placed relative to at: with at=40 the first runs from (40,40) to (200,60)
        // and the last from (100,100) to (100,300).
        stroke(surface, at, at, at + 160, at + 20);
        stroke(surface, at + 20, at + 160, at + 180, at + 80);
        stroke(surface, at + 60, at + 60, at + 60, at + 260);
        // Done saves the painting and finishes the painter; its result intent carries what the
        // editor needs.
        painter.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        waitFor(painter::isFinishing);
        // The finished screen's surface goes away, which ends its draw loop.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        return shadowOf(painter).getResultIntent();
    }

    // A stroke made of down, two moves and up, 10 ms apart, ending at the far point.
    private void stroke(SurfaceView surface, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
        // Thread.sleep passes real time, not the Robolectric clock, so work off the main thread
        // can keep up between strokes.
        sleep(100);
    }

    /** Builds the editor the app started, loads its page and answers its first setHTML. */
    private EditorActivity openEditor() {
        Intent started = nextStartedActivity(EditorActivity.class);
        // Counts the scripts sent so far, so that only a setHTML sent after this point counts as
        // the editor's own.
        int sent = RecordingWebView.scripts.size();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started).setup().get();
        WebView webView = editor.findViewById(R.id.webview);
        // The editor must load its bundled page before any script is sent.
        assertEquals("file:///android_asset/editor/editor.html", shadowOf(webView).getLastLoadedUrl());
        // Fires the page-finished callbacks, which lead the editor to send setHTML.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        // The editor's own setHTML, not the viewer's before it.
        waitFor(() -> indexOf("javascript:SynoEditor.setHTML('") >= sent);
        // The page answers with the note's images, by ref.
        answer("javascript:SynoEditor.setHTML('", page("", lastScriptStartingWith("javascript:SynoEditor.setHTML('")));
        return editor;
    }

    /** Done from the editor's menu, with the page holding this title and content. */
    private void save(EditorActivity editor, String title, String content) {
        // Done asks the page for its modified HTML and then for its scroll position; both must be
        // answered before the editor finishes.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        answer("javascript:SynoEditor.getModifiedHTML(", page(title, content));
        answer("javascript:SynoEditor.getScrollTop(", "0");
        waitFor(editor::isFinishing);
    }

    // Builds the JSON the page returns: "brief" is the content without tags, so "<p>milk</p>"
    // gives "milk". The optional backslash in the ref pattern matches refs both in plain HTML and
    // inside an escaped script.
    private static String page(String title, String content) {
        JsonObject vo = new JsonObject();
        vo.addProperty("title", title);
        vo.addProperty("content", content);
        vo.addProperty("brief", content.replaceAll("<[^>]*>", ""));
        vo.add("images", new com.google.gson.JsonArray());
        java.util.regex.Matcher ref = java.util.regex.Pattern.compile("ref=\\\\?\"([^\"\\\\]+)").matcher(content);
        while (ref.find()) {
            JsonObject image = new JsonObject();
            image.addProperty("ref", ref.group(1));
            vo.getAsJsonArray("images").add(image);
        }
        return vo.toString();
    }

    private static JavascriptHandler bridge(EditorActivity editor) {
        // The object the editor registered as SYNOHandler, called directly as the page would.
        return (JavascriptHandler) shadowOf((WebView) editor.findViewById(R.id.webview))
                .getJavascriptInterface("SYNOHandler");
    }

    /** Answers the last script sent with this start, as the page returns its value. */
    private void answer(String prefix, String json) {
        // Waits until an unanswered script with this prefix has been sent, then takes the newest
        // one.
        waitFor(() -> indexOf(prefix) >= 0);
        int i = indexOf(prefix);
        ValueCallback<String> callback = PageWebView.answers.get(i);
        // The slot is cleared before the callback runs, so a script the callback sends again with
        // the same prefix gets its own answer.
        PageWebView.answers.set(i, null);
        if (callback != null) {
            callback.onReceiveValue(json);
        }
        // Runs the main-looper work the answer set off.
        idle();
    }

    private static int indexOf(String prefix) {
        // Searches newest first and skips answered slots, so the same script sent twice is
        // answered in order of need.
        for (int i = RecordingWebView.scripts.size() - 1; i >= 0; i--) {
            if (RecordingWebView.scripts.get(i).startsWith(prefix) && PageWebView.answers.get(i) != null) {
                return i;
            }
        }
        return -1;
    }

    private JsonObject serverNote(String title) {
        // Finds the note by title in the server's list, then fetches its full record, which holds
        // content and attachments; null when no such title exists.
        JsonObject listed = titled(server.notes("alice"), title);
        return listed == null ? null : server.note("alice", listed.get("object_id").getAsString());
    }

    private static String localNote(String id, String column) {
        // A column of the local note row with this object id.
        return local(NoteProvider.CONTENT_URI_NOTES, column, "object_id", id);
    }

    private static String localFile(String noteId, String column) {
        // A column of a local file row whose parent is this note.
        return local(NoteProvider.CONTENT_URI_FILES, column, "parent_id", noteId);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep becomes an AssertionError, so the test fails instead of going
            // on early.
            throw new AssertionError(e);
        }
    }
}
