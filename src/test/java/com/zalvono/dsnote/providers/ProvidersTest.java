/*
 * Checks three local providers through the app's ContentResolver: to-do rows addressed by the
 * object_id in the URI path, the sync queue's order, and full-text search via FtsMatchParser. The
 * zero count after a delete relies on Robolectric giving each test a fresh application with empty
 * databases.
 */
package com.zalvono.dsnote.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalvono.dsnote.utils.FtsMatchParser;
import com.zalvono.dsnote.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local databases, through the content resolver and the URIs that the screens and the sync
 * engine use.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Taken at construction. JUnit makes a new instance for each test method, so each test gets
     * its own application's resolver.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void todoIsInsertedReadUpdatedAndDeletedByItsObjectId() {
        ContentValues values = new ContentValues();
        values.put("object_id", "todo_1");
        values.put("title", "Buy milk");
        values.put("done", 0);
        values.put("note_id", "note_1");
        resolver.insert(TodoProvider.CONTENT_URI_TODOS, values);
        // Appending the object_id to the table URI addresses that single row, so update and delete
        // below must each report exactly one row.
        Uri todo = Uri.withAppendedPath(TodoProvider.CONTENT_URI_TODOS, "todo_1");

        ContentValues done = new ContentValues();
        done.put("done", 1);
        assertEquals(1, resolver.update(todo, done, null, null));
        // The row is read back through the per-note URI, which shows that its note_id links it to
        // note_1.
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(TodoProvider.CONTENT_URI_NOTE_TODOS, "note_1"),
                null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Buy milk", cursor.getString(cursor.getColumnIndexOrThrow("title")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("done")));
        }

        assertEquals(1, resolver.delete(todo, null, null));
        try (Cursor cursor = resolver.query(TodoProvider.CONTENT_URI_TODOS, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void pushQueueGivesTheOldestRowFirst() {
        for (String action : new String[]{"NOTE_CREATE", "NOTE_DELETE"}) {
            ContentValues values = new ContentValues();
            values.put("action", action);
            values.put("data", "{}");
            resolver.insert(SyncProvider.CONTENT_URI_SYNCS, values);
        }
        // The push reads one row at a time, oldest first, as SyncPushCallable does.
        try (Cursor cursor = resolver.query(SyncProvider.CONTENT_URI_SYNCS, null, null, null, "ctime asc limit 1")) {
            cursor.moveToFirst();
            assertEquals("NOTE_CREATE", cursor.getString(cursor.getColumnIndexOrThrow("action")));
        }
    }

    @Test
    public void wordOfANoteIsFoundByTheSearchQueryAndAnAbsentWordIsNot() {
        ContentValues values = new ContentValues();
        values.put("ref_object_id", "note_1");
        values.put("search_keys", Utils.parseToken("Groceries: milk and bread"));
        resolver.insert(SearchProvider.CONTENT_URI_SEARCHES, values);

        assertEquals(1, countMatches("bread"));
        assertEquals(0, countMatches("cheese"));
    }

    private int countMatches(String keyword) {
        // Gives the number of search rows that the MATCH expression from FtsMatchParser selects.
        // Against the one row inserted, 'bread' gives 1 and 'cheese' gives 0.
        String match = FtsMatchParser.getMatchQuery(RuntimeEnvironment.getApplication(), keyword);
        try (Cursor cursor = resolver.query(SearchProvider.CONTENT_URI_SEARCHES, null, "search_keys match ? ",
                new String[]{match}, null)) {
            return cursor.getCount();
        }
    }
}
