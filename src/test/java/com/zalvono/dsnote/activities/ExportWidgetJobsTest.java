package com.zalvono.dsnote.activities;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.fragments.ClipperDialogFragment;
import com.zalvono.dsnote.fragments.ClipperNotebookDialogFragment;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.receivers.CreateNoteWidgetProvider;
import com.zalvono.dsnote.receivers.NotebookAppWidgetProvider;
import com.zalvono.dsnote.receivers.TodoAppWidgetProvider;
import com.zalvono.dsnote.services.ClipperService;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.wizardpager.pages.EncryptListPage;
import com.zalvono.dsnote.wizardpager.pages.NotebookListPage;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Export, web clipping, photos shared into a note and the home-screen widgets, against the
 * note-server stand-in after a login from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = ExportWidgetJobsTest.EditorWebView.class)
public class ExportWidgetJobsTest {

    /** The editor page records the scripts (RecordingWebView) and answers each with an empty result. */
    @Implements(WebView.class)
    public static class EditorWebView extends RecordingWebView {
        /**
         * Records the script and then answers with "null" straight away, unlike a page that waits
         * for the test.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Some scripts are sent with no callback, and those get no answer.
            if (callback != null) {
                callback.onReceiveValue("null");
            }
        }
    }

    /**
     * Started by logIn and stopped after every test.
     */
    private NoteServer server;
    private Application app;

    @Before
    public void logIn() throws Exception {
        // Only the script list is cleared; this class keeps no list of callbacks of its own.
        RecordingWebView.scripts.clear();
        failOnCrashes();
        server = startServerWithAlice();
        server.createNote("alice", null, "Groceries", "<p>milk</p>");
        String work = server.createNotebook("alice", "Work");
        server.createNote("alice", work, "Trip", "<p>tickets for Monday</p>");
        server.createTodo("alice", "Call Bob", null);
        app = appWithWorkManager();
        logInAsAlice(server);
        waitFor(() -> count(NoteProvider.CONTENT_URI_NOTES, "title = ?", "Trip") == 1
                && count(TodoProvider.CONTENT_URI_TODOS, "title = ?", "Call Bob") == 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void exportedNotebookIsWrittenToTheExportFolderWithItsNotes() throws Exception {
        // Prepares the Download store for the .nsx archive the export writes.
        downloadsStore("nsx");
        exportWork();

        // The export dialog shows its completed text only when writing is done, so the test waits
        // for it to be visible.
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.completed) != null
                && shownDialog().findViewById(R.id.completed).getVisibility() == View.VISIBLE);
        String shown = ((TextView) shownDialog().findViewById(R.id.completed)).getText().toString();
        assertTrue(shown, shown.contains("/Download/DSnote/export"));

        // The export folder under external storage must hold exactly the one archive.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Download/DSnote/export").listFiles();
        assertEquals(1, files.length);
        // The archive name includes the logged-in user's name and ends in .nsx.
        assertTrue(files[0].getName(), files[0].getName().contains("_alice") && files[0].getName().endsWith(".nsx"));
        StringBuilder archive = new StringBuilder();
        // Joins every zip entry read as UTF-8 text, so the check does not depend on how entries
        // are laid out.
        try (ZipFile zip = new ZipFile(files[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                archive.append(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(archive.toString(), archive.toString().contains("tickets for Monday"));
        // The note outside Work must not be exported, since only Work was ticked.
        assertTrue(!archive.toString().contains("Groceries"));
    }

    @Test
    public void encryptedNoteDecryptedForTheExportKeepsItsTickOnItsOwnRowWhenTheListScrolls() {
        String work = titled(server.notebooks("alice"), "Work").get("object_id").getAsString();
        List<String> secrets = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            secrets.add(server.createNote("alice", work, "Secret " + i, ""));
            server.encryptNote("alice", secrets.get(i - 1), "<p>code</p>", "hunter2");
        }
        // A pull through SyncService brings the encrypted notes and their content into local
        // storage.
        Robolectric.buildService(SyncService.class).create().withIntent(pullIntent()).startCommand(0, 1);
        // The wizard lists encrypted notes only once their content is stored, so the test waits
        // for every one.
        waitFor(() -> secrets.stream().noneMatch(id -> TextUtils.isEmpty(NoteUtils.getContent(id))));
        ListView encrypts = exportWork().getSupportFragmentManager().findFragmentByTag(EncryptListPage.TAG)
                .getView().findViewById(R.id.lv_encrypts);
        // All twenty items are in the adapter and at least one row is laid out.
        waitFor(() -> encrypts.getCount() == 20 && encrypts.getChildCount() > 0);
        View first = encrypts.getChildAt(0);
        String decrypted = ((TextView) first.findViewById(R.id.title)).getText().toString();
        // Tapping a row asks for its password; with "hunter2" the note decrypts and the row is
        // ticked.
        first.performClick();
        idle();
        ((EditText) shownAlert().findViewById(R.id.password)).setText("hunter2");
        shownAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((CheckBox) first.findViewById(R.id.checked)).isChecked());

        // Scrolled a row at a time, as a finger does, so rows that leave the list come back for others.
        for (int i = 0; i < 13; i++) {
            // Scrolls by one row's height at a time, thirteen times, so rows leave the top and
            // their views are reused below.
            encrypts.scrollListBy(first.getHeight());
            idle();
        }
        // Proves the list really scrolled and the first row has left the screen.
        assertTrue(encrypts.getFirstVisiblePosition() > 0);
        for (int i = 0; i < encrypts.getChildCount(); i++) {
            View row = encrypts.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            // Each visible row is ticked only when it shows the decrypted note's title; the titles
            // Secret 1 to Secret 20 are all distinct.
            assertEquals(title, title.equals(decrypted), ((CheckBox) row.findViewById(R.id.checked)).isChecked());
        }
    }

    @Test
    public void sharedWebAddressIsClippedIntoANoteOnTheServerAndInTheList() {
        // A text share with a subject and a link, as a browser sends it to the main screen.
        Intent share = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Cheap flights")
                .putExtra(Intent.EXTRA_TEXT, "Look: https://example.com/flights?to=rome");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();

        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ClipperDialogFragment.TAG) != null);
        DialogFragment clipper = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ClipperDialogFragment.TAG);
        idle();
        // Chooses the whole-page clip option.
        clipper.getDialog().findViewById(R.id.whole).performClick();
        // The clip goes into the notebook picked from the clipper's notebook list (a tap, which a
        // disabled button would ignore).
        View pickNotebook = clipper.getDialog().findViewById(R.id.notebook).findViewById(R.id.edit);
        // checkedPerformClick refuses to click a disabled or unclickable view, so the assert fails
        // if the notebook picker is not yet enabled.
        assertTrue(shadowOf(pickNotebook).checkedPerformClick());
        idle();
        RecyclerView notebooks = ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ClipperNotebookDialogFragment.TAG)).getDialog().findViewById(R.id.recycler_view);
        waitFor(() -> rowWithText(notebooks, "Work") != null);
        // Picks Work in the clipper's notebook list, which must close back to the clipper.
        rowWithText(notebooks, "Work").findViewById(R.id.title).performClick();
        idle();
        // After the dialog is cancelled, the clip request goes to ClipperService, which the next
        // step waits for.
        clipper.getDialog().cancel();
        idle();

        Intent clip = waitForStartedService(ClipperService.class);
        // Runs the clip job that waitForStartedService caught.
        Robolectric.buildService(ClipperService.class, clip).create().startCommand(0, 1);
        waitFor(() -> server.notes("alice").stream()
                .anyMatch(n -> "Cheap flights".equals(n.get("title").getAsString())));
        JsonObject clipped = server.notes("alice").stream()
                .filter(n -> "Cheap flights".equals(n.get("title").getAsString())).findFirst().get();
        // The note holds the shared link in full, query included.
        assertTrue(clipped.toString(), clipped.toString().contains("https://example.com/flights?to=rome"));
        // The clip lands in the Work notebook picked above.
        assertEquals(titled(server.notebooks("alice"), "Work").get("object_id").getAsString(), clipped.get("parent_id").getAsString());

        // The clipper asks for a pull once the server has made the note.
        Intent pull = waitForStartedService(SyncService.class);
        // Running the pull puts the new note into the main screen's list.
        Robolectric.buildService(SyncService.class, pull).create().startCommand(0, 1);
        waitFor(() -> showsText(main.getWindow().getDecorView(), "Cheap flights"));
    }

    @Test
    public void sharedPhotoGoesIntoANewNoteAsAnImage() throws Exception {
        File photo = File.createTempFile("beach", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", photo);
        // An image share of an 8x6 JPEG, by file URI.
        Intent share = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();

        // The photo-share list of notebooks; picking one makes the note there.
        ListView notebooks = main.findViewById(R.id.lv_notebooks);
        // Waits for the share screen's notebook list to load Work, then taps it by adapter
        // position.
        waitFor(() -> notebookRow(notebooks, "Work") >= 0);
        int row = notebookRow(notebooks, "Work");
        notebooks.performItemClick(notebooks.getAdapter().getView(row, null, notebooks), row, row);

        // The tap starts the editor on a new note; the assertions check the note is in Work and
        // has an image file.
        Intent edit = nextStartedActivity(EditorActivity.class);
        String noteId = edit.getStringExtra("noteId");
        Robolectric.buildActivity(EditorActivity.class, edit).setup();
        // Each script gets "null" back from EditorWebView, so the editor goes on to send
        // insertImage.
        waitFor(() -> RecordingWebView.scripts.stream().anyMatch(s -> s.contains("insertImage")));
        assertEquals(localId(NoteProvider.CONTENT_URI_NOTEBOOKS, "Work"),
                local(NoteProvider.CONTENT_URI_NOTES, "parent_id", "object_id", noteId));
        assertEquals("image", local(NoteProvider.CONTENT_URI_FILES, "type", "parent_id", noteId));
    }

    @Test
    public void widgetsListTheNotesAndTodosAndTapsOpenTheMatchingScreen() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        // Notes widget: placed, then its notebook chosen on the configure screen.
        int notesWidget = onHomeScreen(widgets.createWidget(NotebookAppWidgetProvider.class, R.layout.appwidget_notes));
        // The configure screen is started by hand with the widget id, as the launcher would.
        NotebookAppWidgetConfigureActivity configure = Robolectric.buildActivity(
                NotebookAppWidgetConfigureActivity.class,
                new Intent(app, NotebookAppWidgetConfigureActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, notesWidget)).setup().get();
        ListView notebooks = configure.findViewById(R.id.notebooks);
        waitFor(() -> notebookRow(notebooks, "Work") >= 0);
        int row = notebookRow(notebooks, "Work");
        notebooks.performItemClick(notebooks.getAdapter().getView(row, null, notebooks), row, row);
        // The notes widget now lists Work's notes; showRows fills its list the way the home screen
        // would.
        ListView notes = widgets.getViewFor(notesWidget).findViewById(R.id.note_list);
        showRows(notes);
        tapRow(notes, rowShowing(notes, "Trip"));
        // A row tap sends MainActivity the item-selected action with the note's id, and
        // MainActivity then opens the viewer on it.
        Intent open = nextStartedActivity(MainActivity.class);
        assertEquals(NotebookAppWidgetProvider.ACTION_ITEM_SELECTED, open.getAction());
        assertEquals(localId(NoteProvider.CONTENT_URI_NOTES, "Trip"), open.getStringExtra("noteId"));
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(open.getStringExtra("noteId"), nextStartedActivity(NoteActivity.class).getStringExtra("noteId"));

        // Todo widget, redrawn when the app asks its provider to.
        int todoWidget = onHomeScreen(widgets.createWidget(TodoAppWidgetProvider.class, R.layout.appwidget_todo));
        // The broadcast must carry this package so that the app's own receiver gets it.
        app.sendBroadcast(new Intent(TodoAppWidgetProvider.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()));
        idle();
        ListView todos = widgets.getViewFor(todoWidget).findViewById(R.id.todo_list);
        TextView todoButton = widgets.getViewFor(todoWidget).findViewById(R.id.todos);
        assertEquals(app.getString(R.string.todo), todoButton.getText().toString());
        showRows(todos);
        tapRow(todos, rowShowing(todos, "Call Bob"));
        Intent todo = nextStartedActivity(MainActivity.class);
        assertEquals(TodoAppWidgetProvider.ACTION_TODO_SELECTED, todo.getAction());
        assertEquals(localId(TodoProvider.CONTENT_URI_TODOS, "Call Bob"), todo.getStringExtra("todoId"));
        Robolectric.buildActivity(MainActivity.class, todo).setup();
        assertEquals(todo.getStringExtra("todoId"), nextStartedActivity(TodoActivity.class).getStringExtra("todoId"));

        // Quick-create widget: the plain-note button, labelled, opens the editor on a new note.
        int createWidget = widgets.createWidget(CreateNoteWidgetProvider.class, R.layout.appwidget_create_note);
        // The quick-create widget needs no host or configure step.
        TextView plain = widgets.getViewFor(createWidget).findViewById(R.id.new_plain);
        assertEquals(app.getString(R.string.create_note), plain.getText().toString());
        plain.performClick();
        // The tap goes through EmptyGuardActivity, then MainActivity, then the editor; each is
        // built in turn to start the next.
        Intent guard = nextStartedActivity(EmptyGuardActivity.class);
        Robolectric.buildActivity(EmptyGuardActivity.class, guard).setup();
        Intent main = nextStartedActivity(MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        nextStartedActivity(EditorActivity.class);
    }

    /** Puts the widget into a host view, as a home screen shows it. */
    /** Opens the export wizard and goes past its notebook page with Work ticked. */
    private ExportDialogActivity exportWork() {
        // Builds the export wizard, ticks Work on its notebook page once the list loads, and moves
        // to the next page.
        ExportDialogActivity export = Robolectric.buildActivity(ExportDialogActivity.class,
                new Intent(app, ExportDialogActivity.class)).setup().get();
        View notebooks = export.getSupportFragmentManager().findFragmentByTag(NotebookListPage.TAG).getView();
        RecyclerView list = notebooks.findViewById(R.id.recycler_view);
        waitFor(() -> rowWithText(list, "Work") != null);
        rowWithText(list, "Work").performClick();
        notebooks.findViewById(R.id.next).performClick();
        return export;
    }

    /**
     * Puts the widget's views into an AppWidgetHostView, as a home screen does, and returns the
     * same id so calls can be chained.
     */
    private int onHomeScreen(int widgetId) {
        AppWidgetHostView host = new AppWidgetHostView(app);
        host.setAppWidget(widgetId, AppWidgetManager.getInstance(app).getAppWidgetInfo(widgetId));
        host.addView(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId));
        return widgetId;
    }

    /**
     * Fills the widget's list as the home screen does: binds the list's remote-views service and
     * lays out the rows its factory makes.
     */
    private void showRows(ListView list) throws Exception {
        // Reads the service intent from the widget's RemoteViewsAdapter and loads that service
        // class by name.
        Intent adapterIntent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Service> serviceClass =
                (Class<? extends Service>) Class.forName(adapterIntent.getComponent().getClassName());
        // Binds the service in process; asInterface on the returned binder gives the factory the
        // test calls directly.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.buildService(serviceClass, adapterIntent).create().get().onBind(adapterIntent));
        // The factory loads its rows only after onDataSetChanged.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i).apply(app, list));
        }
        // Swaps in a plain adapter over the rows already applied, since nothing in the test drives
        // the remote adapter.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return rows.get(position); }
        });
        // A 2000-pixel-tall layout makes every row a child at once, so a child index equals an
        // adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /**
     * Fails at once when rowShowing found no row, instead of clicking index -1.
     */
    private static void tapRow(ListView list, int position) {
        assertTrue("no such row", position >= 0);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /**
     * Returns the child index of the first row with a visible TextView showing this text, or -1.
     */
    private static int rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) return i;
        }
        return -1;
    }

    /**
     * Searches the adapter's items rather than the laid-out rows, so it works before layout; items
     * that are not NotebookDao are skipped.
     */
    private static int notebookRow(ListView list, String title) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NotebookDao && title.equals(((NotebookDao) item).getTitle())) return i;
        }
        return -1;
    }

    /**
     * The first laid-out child that shows this text, or null when none does yet.
     */
    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Walks the view tree depth first; a matching TextView counts only if it is itself visible.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.getVisibility() == View.VISIBLE;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static Dialog shownDialog() {
        // The latest dialog counts only while it is showing, so a dismissed dialog reads as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String localId(Uri uri, String title) {
        // The local object id of the row with this title.
        return local(uri, "object_id", "title", title);
    }

    private Intent waitForStartedService(Class<?> service) {
        Intent[] found = new Intent[1];
        // Each poll takes the next started service off the queue, so services started before the
        // one asked for are passed over and lost.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && service.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
