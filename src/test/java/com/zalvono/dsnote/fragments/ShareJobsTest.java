/*
 * Robolectric tests that drive sharing through the app's own screens and then check the result in
 * the NoteServer's records, or over HTTP for a public link. Before each test, logIn starts a
 * server with alice and bob, gives alice one note and an Archive notebook, logs in and waits until
 * both have synced into the local provider. Tests then open the share dialog either from the
 * note's menu or from the notebook popup. They read rows of the RecyclerViews through their title
 * views. With the looper paused, posted UI work runs only when the test lets it, so each click is
 * followed by idle or waitFor before any view is read.
 */
package com.zalvono.dsnote.fragments;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.activities.NoteActivity;
import com.zalvono.dsnote.providers.NoteProvider;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sharing from a note's menu and a notebook's popup: the public link and the users of the
 * note-server stand-in, through ShareDialogFragment and its two tabs.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShareJobsTest {

    /**
     * Recreated for every test and stopped in tearDown, so no share or user carries over between
     * tests.
     */
    private NoteServer server;
    private Application app;
    /**
     * Server id of alice's note, which the local notes table also stores as its object_id.
     */
    private String noteId;
    /**
     * Server id of the notebook; locally it sits in remote_object_id and the row has its own
     * object_id.
     */
    private String archiveId;
    /**
     * Kept beside the activity so a test can pause and resume the main screen.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        failOnCrashes();
        server = startServerWithAlice();
        server.addUser("bob", "secret", null);
        noteId = server.createNote("alice", null, "Groceries", "<p>milk</p>");
        archiveId = server.createNotebook("alice", "Archive");
        app = appWithWorkManager();
        Intent next = logInAsAlice(server);
        // local(uri, returned column, matched column, value) gives null until a row exists, so
        // this blocks until both the note and the notebook are stored locally; opening the main
        // screen earlier could show lists without them.
        waitFor(() -> local(NoteProvider.CONTENT_URI_NOTES, "object_id", "object_id", noteId) != null
                && local(NoteProvider.CONTENT_URI_NOTEBOOKS, "object_id", "remote_object_id", archiveId) != null);
        // Started with the intent the login returned, as the app itself would be after signing in.
        mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainScreen.get();
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void notePublicLinkOpensTheNoteUntilSharingIsTurnedOff() throws Exception {
        ShareDialogFragment share = shareNoteFromItsMenu();
        assertEquals(List.of(app.getString(R.string.public_share), app.getString(R.string.user_or_group)),
                tabTitles(share));
        View page = child(share, ShareToPublicFragment.class).getView();
        View linkView = page.findViewById(R.id.link_view);
        TextView link = page.findViewById(R.id.link);

        // The first click turns public sharing on; the link view appears only once the server has
        // answered with a URL.
        page.findViewById(R.id.enable).performClick();
        waitFor(() -> linkView.getVisibility() == View.VISIBLE && link.getText().length() > 0);
        assertTrue(notePublic());
        // The link is fetched straight from the server, outside the app, and its page must carry
        // the note's HTML.
        HttpURLConnection page1 = (HttpURLConnection) new URL(link.getText().toString()).openConnection();
        assertEquals(200, page1.getResponseCode());
        try (InputStream in = page1.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p>milk</p>"));
        }
        page1.disconnect();

        // A second click on the same control turns sharing off again.
        page.findViewById(R.id.enable).performClick();
        waitFor(() -> linkView.getVisibility() == View.GONE
                && !notePublic());
        // The link text still holds the old URL after the view is hidden, so the same address is
        // asked for and must now be gone.
        HttpURLConnection page2 = (HttpURLConnection) new URL(link.getText().toString()).openConnection();
        assertEquals(404, page2.getResponseCode());
        page2.disconnect();
    }

    @Test
    public void notebookSharedWithBobShowsHimInTheListAndOnTheServerUntilRemoved() {
        ShareDialogFragment share = shareArchiveFromItsPopup();
        assertEquals(2, tabTitles(share).size());
        // "bo" matches bob but not alice, so bob is the row to pick.
        SearchPrivDialogFragment search = searchUsers(share, "bo");
        RecyclerView found = search.getView().findViewById(R.id.recycler_view);
        waitFor(() -> titles(found).contains("bob"));
        // Tapping a found user opens the permission dialog, which the main screen's fragment
        // manager holds.
        rowWithTitle(found, "bob").findViewById(R.id.title).performClick();
        idle();
        DialogFragment perm = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(SharePrivDialogFragment.TAG);
        // Accepting the default permission adds bob to the users tab as "view", which the server
        // stores as "ro".
        perm.getView().findViewById(R.id.ok).performClick();
        idle();

        View privs = child(share, PrivListFragment.class).getView();
        RecyclerView list = privs.findViewById(R.id.recycler_view);
        waitFor(() -> titles(list).contains("bob"));
        assertEquals(app.getString(R.string.view),
                ((TextView) rowWithTitle(list, "bob").findViewById(R.id.info)).getText().toString());
        // The change reaches the server only when this OK is pressed; the wait also requires the
        // dialog to close.
        privs.findViewById(R.id.ok).performClick();
        waitFor(() -> "ro".equals(archiveUsers().get("bob")) && shareDialog() == null);
        assertTrue(bobSeesArchive());

        // Opened again, the users tab lists bob from the server; removing him takes it away there.
        share = shareArchiveFromItsPopup();
        showUsersTab(share);
        View privs2 = child(share, PrivListFragment.class).getView();
        RecyclerView list2 = privs2.findViewById(R.id.recycler_view);
        waitFor(() -> titles(list2).contains("bob"));
        // Deleting removes the row at once but changes nothing on the server until OK is pressed.
        rowWithTitle(list2, "bob").findViewById(R.id.delete).performClick();
        idle();
        assertFalse(titles(list2).contains("bob"));
        privs2.findViewById(R.id.ok).performClick();
        waitFor(() -> archiveUsers().isEmpty() && shareDialog() == null);
        assertFalse(bobSeesArchive());
    }

    @Test
    public void usersTabReloadedOnResumeListsBobOnceAndOkKeepsHisShare() {
        // Shared on the server directly, so bob can only reach the list by being loaded from
        // there.
        server.share("alice", archiveId, "bob", "ro");
        ShareDialogFragment share = shareArchiveFromItsPopup();
        showUsersTab(share);
        View privs = child(share, PrivListFragment.class).getView();
        RecyclerView list = privs.findViewById(R.id.recycler_view);
        waitFor(() -> titles(list).contains("bob"));
        // An array so the observer, an inner class, can set the flag.
        boolean[] reloaded = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloaded[0] = true;
            }
        });

        // Back to the app (say from the home screen): the tab fetches the users again.
        mainScreen.pause().resume();
        waitFor(() -> reloaded[0]);
        idle();
        assertEquals(List.of("bob"), titles(list));
        privs.findViewById(R.id.ok).performClick();
        waitFor(() -> shareDialog() == null);
        // OK without edits must leave the share exactly as it was.
        assertEquals(java.util.Map.of("bob", "ro"), archiveUsers());
    }

    @Test
    public void emptyUserSearchSendsNothingAndKeepsTheFoundUsers() {
        SearchPrivDialogFragment search = searchUsers(shareArchiveFromItsPopup(), "bo");
        RecyclerView found = search.getView().findViewById(R.id.recycler_view);
        waitFor(() -> titles(found).contains("bob"));
        // Had the empty query gone out, the server would name carol too.
        server.addUser("carol", "secret", null);

        ((SearchView) search.getView().findViewById(R.id.search)).setQuery("", false);
        // Past the search delay and long enough for an answer of the stand-in to arrive.
        long end = System.currentTimeMillis() + 2_000;
        waitFor(() -> System.currentTimeMillis() > end);

        assertEquals(List.of("bob"), titles(found));
    }

    @Test
    public void userSearchTypedQuicklyListsTheUsersOfTheTextTypedLast() {
        server.addUser("barbara", "secret", null);
        // "b" is replaced by "bo" before the search delay ends; if the answer to "b" won, barbara
        // would be listed as well.
        SearchPrivDialogFragment search = searchUsers(shareArchiveFromItsPopup(), "b");
        // Typed within the search delay: "b" alone would find barbara too.
        ((SearchView) search.getView().findViewById(R.id.search)).setQuery("bo", false);
        RecyclerView found = search.getView().findViewById(R.id.recycler_view);
        waitFor(() -> titles(found).contains("bob"));

        assertEquals(List.of("bob"), titles(found));
    }

    /** The share item of the note's menu in the note viewer, opened from the main screen. */
    private ShareDialogFragment shareNoteFromItsMenu() {
        // The note's parent_id from the local table is passed with its id, as a tap on the note
        // row would.
        main.onNoteSelected(false, local(NoteProvider.CONTENT_URI_NOTES, "parent_id", "object_id", noteId), noteId, false);
        // Robolectric does not launch activities by itself, so the viewer is built from the intent
        // the main screen started.
        NoteActivity viewer = Robolectric.buildActivity(NoteActivity.class, nextStartedActivity(NoteActivity.class))
                .setup().get();
        idle();
        NoteFragment note = (NoteFragment) viewer.getSupportFragmentManager().findFragmentByTag(NoteFragment.TAG);
        // The menu item is handed to the fragment directly, so no menu has to be shown.
        note.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        idle();
        // The dialog belongs to the viewer's fragment manager, not the main screen's.
        ShareDialogFragment share = (ShareDialogFragment) viewer.getSupportFragmentManager()
                .findFragmentByTag(ShareDialogFragment.TAG);
        // The public tab comes first for a note, so its page must have a view before the test uses
        // it.
        waitFor(() -> child(share, ShareToPublicFragment.class) != null
                && child(share, ShareToPublicFragment.class).getView() != null);
        return share;
    }

    /** The share item of the Archive row's popup in the main screen's notebook list. */
    private ShareDialogFragment shareArchiveFromItsPopup() {
        main.onNotebookItemClicked();
        idle();
        ListView notebooks = main.getSupportFragmentManager().findFragmentByTag(NotebookListFragment.TAG)
                .getView().findViewById(R.id.lv_notebooks);
        String localId = local(NoteProvider.CONTENT_URI_NOTEBOOKS, "object_id", "remote_object_id", archiveId);
        int[] row = {-1};
        waitFor(() -> {
            // Only attached rows are searched, with the adapter position found from the first
            // visible one; row keeps the child index, which getChildAt needs later.
            for (int i = 0; i < notebooks.getChildCount(); i++) {
                int position = notebooks.getFirstVisiblePosition() + i;
                Object item = notebooks.getAdapter().getItem(position);
                if (item instanceof com.zalvono.dsnote.daos.NotebookDao
                        && localId.equals(((com.zalvono.dsnote.daos.NotebookDao) item).getNotebookId())) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        notebooks.getChildAt(row[0]).findViewById(R.id.options).performClick();
        idle();
        // The options button shows a PopupWindow, and the shadow application keeps the one shown
        // last.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = listIn(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The popup's items are MenuItems, and the share entry is found by id rather than by
            // position.
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.share) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                break;
            }
        }
        idle();
        ShareDialogFragment share = shareDialog();
        assertNotNull("share dialog not shown", share);
        // From the popup, the users tab's list fragment is the one waited for.
        waitFor(() -> child(share, PrivListFragment.class) != null
                && child(share, PrivListFragment.class).getView() != null);
        return share;
    }

    /** Goes to the users tab, waits for the add button and searches there. */
    private SearchPrivDialogFragment searchUsers(ShareDialogFragment share, String query) {
        showUsersTab(share);
        // The add button of the share dialog; it can be pressed only once it is visible and
        // enabled.
        View add = share.getView().findViewById(R.id.edit);
        waitFor(() -> add.getVisibility() == View.VISIBLE && add.isEnabled());
        add.performClick();
        idle();
        SearchPrivDialogFragment search = (SearchPrivDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(SearchPrivDialogFragment.TAG);
        ((SearchView) search.getView().findViewById(R.id.search)).setQuery(query, false);
        return search;
    }

    private static void showUsersTab(ShareDialogFragment share) {
        // The indicator's first child holds one view per tab; index 1 is the users tab, the second
        // of the two titles.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) share.getView().findViewById(R.id.indicator)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        idle();
    }

    private static List<String> tabTitles(ShareDialogFragment share) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) share.getView().findViewById(R.id.indicator)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab view is read as a TextView, so the titles come out in tab order.
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private ShareDialogFragment shareDialog() {
        return (ShareDialogFragment) main.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
    }

    private static <T extends Fragment> T child(ShareDialogFragment share, Class<T> type) {
        // Returns the first child fragment of that type, or null while the tab is not yet built.
        for (Fragment fragment : share.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /** Users and their permission on the Archive notebook, as the stand-in keeps them. */
    private java.util.Map<String, String> archiveUsers() {
        java.util.Map<String, String> users = new java.util.HashMap<>();
        // The dsm_user entries each carry a name and a perm; if two had the same name, the later
        // one would win in the map.
        JsonObject acl = server.notebook("alice", archiveId).getAsJsonObject("acl");
        for (java.util.Map.Entry<String, JsonElement> user : acl.getAsJsonObject("dsm_user").entrySet()) {
            JsonObject entry = user.getValue().getAsJsonObject();
            users.put(entry.get("name").getAsString(), entry.get("perm").getAsString());
        }
        return users;
    }

    private boolean notePublic() {
        JsonElement pub = server.note("alice", noteId).getAsJsonObject("acl").get("public");
        // True only while "public" is a JSON object; a missing field or a JSON null both count as
        // not shared.
        return pub != null && pub.isJsonObject();
    }

    private boolean bobSeesArchive() {
        // Bob sees the notebook when his own list on the server includes an entry whose object_id
        // is the Archive's id.
        return server.notebooks("bob").stream()
                .anyMatch(notebook -> archiveId.equals(notebook.get("object_id").getAsString()));
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only attached rows are read, and rows without a title view are skipped, so a long list
        // may not be complete.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static View rowWithTitle(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.title);
            if (view != null && title.contentEquals(view.getText())) return list.getChildAt(i);
        }
        // A missing row fails the test with its title rather than passing null on to a click.
        throw new AssertionError("no row " + title);
    }
}
