/*
 * Robolectric tests of searching the notes downloaded at login, covering the plain query, advanced
 * search by tag, date and notebook, and smart notebooks. logIn runs a single pull through one
 * SyncService that every test keeps, and later pushes and pulls on it use increasing start ids.
 * Helpers drive the search screen's toolbar and its advanced search dialog, and awaitSearch then
 * polls the fragment's private mSearchTask by reflection until it completes. Results come back as
 * cursors from the list adapter, while smart-notebook results are checked by opening a fresh
 * MainActivity and reading the texts shown in its note list.
 */
package com.zalvono.dsnote.fragments;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.activities.SearchActivity;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.tasks.AdvancedSearchTask;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Searching the notes the login downloaded from the note-server stand-in, from the search screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchJobsTest {

    private NoteServer server;
    private Application app;
    private String milkNoteId;
    private String holidayNoteId;
    /**
     * Built once in logIn and shared by all the test's pushes and pulls, then destroyed in
     * tearDown.
     */
    private ServiceController<SyncService> service;

    @Before
    public void logIn() throws Exception {
        server = startServerWithAlice();
        milkNoteId = server.createNote("alice", null, "Groceries", "<p>fresh milk</p>");
        holidayNoteId = server.createNote("alice", null, "Holiday", "<p>beach towels</p>");
        // Written in summer 2020; the milk note is written today.
        server.setNoteCtime("alice", holidayNoteId, new GregorianCalendar(2020, Calendar.JULY, 10).getTimeInMillis() / 1000);
        // Only the milk note carries this tag, so a tag search can match at most that note.
        server.setNoteTags("alice", milkNoteId, "shopping");
        app = appWithWorkManager();
        // The returned intent is not needed, because these tests open their screens themselves.
        logInAsAlice(server);

        // The login stores the note list only; the first pull downloads the bodies and indexes them.
        service = Robolectric.buildService(SyncService.class).create();
        service.withIntent(pullIntent()).startCommand(0, 1);
        // Both notes indexed in the search provider shows the pull is done.
        waitFor(() -> count(SearchProvider.CONTENT_URI_SEARCHES, null) == 2);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops.
        service.destroy();
        server.stop();
    }

    @Test
    public void wordFromOneNotesBodyListsThatNote() {
        // search waits for the query's task to complete before returning the list.
        ListView list = search("milk");

        waitFor(() -> list.getAdapter().getCount() == 1);
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals(milkNoteId, row.getString(row.getColumnIndexOrThrow("object_id")));
    }

    @Test
    public void wordInNoNoteListsNothing() {
        ListView list = search("zebra");

        // search has already waited for the task, so an empty adapter at this point is final; the
        // list is hidden when it has no rows.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(list.isShown());
    }

    @Test
    public void advancedSearchByTagListsTheTaggedNote() {
        ListView list = searchByTag(openSearch(), "shopping");

        waitFor(() -> list.getAdapter().getCount() == 1);
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals(milkNoteId, row.getString(row.getColumnIndexOrThrow("object_id")));
    }

    @Test
    public void tagSearchSavedAsSmartNotebookReachesTheServer() {
        saveTagSearchAsSmartNotebook("To buy");
        // Start id 1 went to the pull in logIn.
        service.withIntent(nextPush()).startCommand(0, 2);

        // The saved query is checked only for containing the tag, not for its exact JSON shape.
        waitFor(() -> server.smarts("alice").stream()
                .anyMatch(smart -> "To buy".equals(smart.get("title").getAsString())
                        && smart.get("query").toString().contains("shopping")));
    }

    @Test
    public void advancedSearchByCreationDateRangeListsTheNoteWrittenThen() {
        SearchActivity activity = openSearch();
        SearchFragment fragment = searchFragment(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        fragment.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.advanced_search));
        idle();
        DialogFragment advanced = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AdvancedSearchDialogFragment.TAG);
        // The advanced dialog's start button is labelled with the app's search text.
        assertEquals(app.getString(R.string.search),
                ((Button) advanced.getDialog().findViewById(R.id.content_search)).getText().toString());
        // Calendar months are zero-based constants; the range holds the holiday note's creation
        // day and excludes the milk note.
        pickDate(activity, advanced.getDialog().findViewById(R.id.from), 2020, Calendar.JANUARY, 1);
        pickDate(activity, advanced.getDialog().findViewById(R.id.to), 2020, Calendar.DECEMBER, 31);
        advanced.getDialog().findViewById(R.id.content_search).performClick();
        ListView list = awaitSearch(fragment);

        waitFor(() -> list.getAdapter().getCount() == 1);
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals(holidayNoteId, row.getString(row.getColumnIndexOrThrow("object_id")));
    }

    @Test
    public void smartNotebookSavedFromASearchShowsInTheNotebookListWithTheSameNotes() {
        saveTagSearchAsSmartNotebook("To buy");

        // The saved search is opened before any push, so it works from local data alone.
        View notes = openSmartNotebook("To buy");
        waitFor(() -> showsText(notes, "Groceries"));
        assertFalse(showsText(notes, "Holiday"));

        // Edited from its popup after it reached the server, to another title and keyword.
        String bikeNoteId = server.createNote("alice", null, "Bike parts", "<p>new chain</p>");
        // A third note with the same tag, which only the later keyword edit should tell apart.
        server.setNoteTags("alice", bikeNoteId, "shopping");
        service.withIntent(nextPush()).startCommand(0, 2);
        // The edit below is made only after the smart notebook reached the server, so the push
        // that follows updates a synced notebook.
        waitFor(() -> titled(server.smarts("alice"), "To buy") != null);
        ListView notebookList = notebookList();
        waitFor(() -> rowShowing(notebookList, "To buy") >= 0);
        // rowShowing gives the index of a visible child, so the row is taken with getChildAt.
        notebookList.getChildAt(rowShowing(notebookList, "To buy")).findViewById(R.id.options).performClick();
        idle();
        ListView items = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        // Edit is the first entry of the notebook's popup.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0); // edit
        idle();
        DialogFragment edit = (DialogFragment) ((MainActivity) notebookList.getContext()).getSupportFragmentManager()
                .findFragmentByTag(SmartNotebookDialogFragment.TAG);
        ((EditText) edit.getDialog().findViewById(R.id.smart_title)).setText("Bike stuff");
        ((EditText) edit.getDialog().findViewById(R.id.keyword)).setText("chain");
        edit.getDialog().findViewById(R.id.ok).performClick();
        // Start ids 1 and 2 are used by now, so this push takes 3.
        service.withIntent(nextPush()).startCommand(0, 3);
        waitFor(() -> {
            JsonObject smart = titled(server.smarts("alice"), "Bike stuff");
            return smart != null && smart.get("query").toString().contains("chain");
        });

        service.withIntent(pullIntent()).startCommand(0, 4);
        // Three indexed notes means the bike note's body has been pulled and indexed.
        waitFor(() -> count(SearchProvider.CONTENT_URI_SEARCHES, null) == 3);
        View edited = openSmartNotebook("Bike stuff");
        waitFor(() -> showsText(edited, "Bike parts"));
        // The keyword now limits the list to the note with "chain" in it.
        assertFalse(showsText(edited, "Groceries"));
    }

    @Test
    public void smartNotebookOnATagNoNoteCarriesAnyMoreListsNothing() {
        // Made on another device: the default notebook's notes tagged "shopping"; then the tag is
        // taken off its only note.
        server.createSmart("alice", "To buy", "{\"parent_id\":[\"" + server.defaultNotebookId("alice")
                + "\"],\"tag\":[\"shopping\"]}");
        // Passing no tags clears every tag from the note.
        server.setNoteTags("alice", milkNoteId);
        service.withIntent(pullIntent()).startCommand(0, 2);
        // Both the pulled smart notebook and the cleared local tags must be present before the
        // notebook is opened.
        waitFor(() -> count(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, "title = ?", "To buy") == 1
                && !local(NoteProvider.CONTENT_URI_NOTES, "tags", "object_id", milkNoteId).contains("shopping"));

        View notes = openSmartNotebook("To buy");
        // Waiting for either the empty view or a Groceries row ensures the assertion below is
        // checked only after the list has loaded.
        waitFor(() -> notes.findViewById(android.R.id.empty).isShown() || showsText(notes, "Groceries"));
        assertFalse("the untagged note is listed", showsText(notes, "Groceries"));
    }

    @Test
    public void notebookTickedInTheAdvancedSearchIsAddedToTheNotebooksChosenBefore() {
        server.createNotebook("alice", "Alpha");
        server.createNotebook("alice", "Beta");
        server.createNotebook("alice", "Camping");
        service.withIntent(pullIntent()).startCommand(0, 2);
        // The three notebooks must be stored locally before the picker can list them.
        waitFor(() -> count(NoteProvider.CONTENT_URI_NOTEBOOKS, "title in (?, ?, ?)", "Alpha", "Beta", "Camping") == 3);
        SearchActivity activity = openSearch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        searchFragment(activity).onOptionsItemSelected(toolbar.getMenu().findItem(R.id.advanced_search));
        idle();
        View notebookRow = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AdvancedSearchDialogFragment.TAG)).getDialog().findViewById(R.id.notebook);

        tickNotebooks(activity, notebookRow, "Alpha", "Beta");
        // Two separate picker sessions: the second adds Camping to what the first one picked,
        // rather than replacing it.
        tickNotebooks(activity, notebookRow, "Camping");

        // The row lists the chosen notebooks joined with ", ".
        assertEquals("Alpha, Beta, Camping", ((TextView) notebookRow.findViewById(R.id.info)).getText().toString());
    }

    /** The notebook list of a main screen opened on it. */
    private ListView notebookList() {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(Common.ARG_DRAWER_ITEM, DrawerFragment.ITEM_NOTEBOOK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        Fragment notebooks = main.getSupportFragmentManager().findFragmentByTag(NotebookListFragment.TAG);
        return notebooks.getView().findViewById(R.id.lv_notebooks);
    }

    /** Opens the notebook list, clicks the notebook with this title and gives the note list's view. */
    private View openSmartNotebook(String title) {
        ListView notebookList = notebookList();
        waitFor(() -> rowShowing(notebookList, title) >= 0);
        int position = rowShowing(notebookList, title);
        // The child index from rowShowing is also passed as the position.
        notebookList.performItemClick(notebookList.getChildAt(position), position, position);
        idle();
        return ((MainActivity) notebookList.getContext()).getSupportFragmentManager()
                .findFragmentByTag(NoteListFragment.TAG).getView();
    }

    private SearchActivity openSearch() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle();
        return activity;
    }

    private static SearchFragment searchFragment(SearchActivity activity) {
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag(SearchFragment.TAG);
    }

    /** Picks the tag in the advanced search dialog's tag picker and starts the search. */
    private ListView searchByTag(SearchActivity activity, String tag) {
        SearchFragment fragment = searchFragment(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        fragment.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.advanced_search));
        idle();
        DialogFragment advanced = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AdvancedSearchDialogFragment.TAG);
        advanced.getDialog().findViewById(R.id.tag).findViewById(R.id.edit).performClick();
        idle();
        DialogFragment tags = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TagSelectDialogFragment.TAG);
        ListView tagList = tags.getDialog().findViewById(R.id.lv_tags);
        // Only laid-out children are searched, so the test waits until the list has some.
        waitFor(() -> tagList.getChildCount() > 0);
        for (int i = 0; i < tagList.getChildCount(); i++) {
            View row = tagList.getChildAt(i);
            if (tag.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                // Every visible row whose title matches gets its check box clicked.
                row.findViewById(R.id.checked).performClick();
            }
        }
        tags.getDialog().findViewById(R.id.ok).performClick();
        idle();
        // The search starts only after the tag picker has closed and its choice has reached the
        // dialog.
        advanced.getDialog().findViewById(R.id.content_search).performClick();
        return awaitSearch(fragment);
    }

    /** Opens the notebook picker from the dialog's notebook row, ticks these notebooks and presses OK. */
    private static void tickNotebooks(SearchActivity activity, View notebookRow, String... titles) {
        notebookRow.findViewById(R.id.edit).performClick();
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NotebookListDialogFragment.TAG);
        ListView list = picker.getDialog().findViewById(R.id.lv_notebooks);
        waitFor(() -> list.getChildCount() > 0);
        for (String title : titles) {
            list.getChildAt(rowShowing(list, title)).findViewById(R.id.checked).performClick();
        }
        picker.getDialog().findViewById(R.id.ok).performClick();
        idle();
    }

    /** Types the query into the search screen's field, submits it and waits for its search task. */
    private ListView search(String query) {
        SearchActivity activity = openSearch();
        SearchFragment fragment = searchFragment(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // true submits the query, which starts the search task.
        searchView.setQuery(query, true);
        return awaitSearch(fragment);
    }

    private ListView awaitSearch(SearchFragment fragment) {
        waitFor(() -> {
            // The task field is private, so it is read by reflection; it stays null until a search
            // starts.
            AdvancedSearchTask task = ReflectionHelpers.getField(fragment, "mSearchTask");
            return task != null && task.isComplete();
        });
        // Lets the finished task's results reach the list before the list is returned.
        idle();
        return fragment.getView().findViewById(R.id.lv_search);
    }

    /** Saves an advanced search by the "shopping" tag from the search screen as a smart notebook. */
    private void saveTagSearchAsSmartNotebook(String title) {
        SearchActivity activity = openSearch();
        searchByTag(activity, "shopping");
        // The save-as-smart-notebook button sits on the search fragment and acts on the search
        // just run.
        searchFragment(activity).getView().findViewById(R.id.save_smart_notebook).performClick();
        idle();
        DialogFragment save = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SmartNotebookDialogFragment.TAG);
        ((EditText) save.getDialog().findViewById(R.id.smart_title)).setText(title);
        save.getDialog().findViewById(R.id.ok).performClick();
    }

    /** Ticks the date row of the advanced search dialog and picks the day in its date picker. */
    private static void pickDate(SearchActivity activity, View dateRow, int year, int month, int day) {
        // The row's check box enables the date before its picker is opened.
        dateRow.findViewById(R.id.enbl).performClick();
        dateRow.findViewById(R.id.edit).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DatePickerDialogFragment.TAG)).getDialog();
        // month is zero-based, like the Calendar constants the callers pass in.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Position of the list's row showing the text, or -1. */
    private static int rowShowing(ListView list, String text) {
        // Only visible children are checked, so the index returned is a child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean showsText(View view, String text) {
        // contentEquals requires the whole text to match, so a longer text that contains it does
        // not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Descends depth-first into every view group until some TextView shows exactly the text.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
