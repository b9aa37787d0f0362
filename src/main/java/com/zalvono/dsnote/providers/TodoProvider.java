package com.zalvono.dsnote.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/**
 * Content provider for the to-do list under AUTHORITY. All three paths read and write the one
 * Todos table: "todos/<id>" narrows by object_id, "note_todos/<noteId>" by note_id and
 * "parent/<todoId>" by parent_id (the sub-tasks of a to-do).
 */
public class TodoProvider extends ContentProvider {
    private static final String TAG = TodoProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.zalvono.dsnote.tododb";
    public static final String DB_NAME = "todo.db";
    private static final int DB_VERSION = 1;

    private static final String PATH_TODOS = "todos";
    private static final String PATH_NOTE_TODOS = "note_todos";
    private static final String PATH_PARENT = "parent";

    public static final Uri CONTENT_URI_TODOS = Uri.parse("content://" + AUTHORITY + "/" + PATH_TODOS);
    public static final Uri CONTENT_URI_NOTE_TODOS = Uri.parse("content://" + AUTHORITY + "/" + PATH_NOTE_TODOS);
    public static final Uri CONTENT_URI_PARENT = Uri.parse("content://" + AUTHORITY + "/" + PATH_PARENT);

    private static final int TODOS = 1;
    private static final int TODO_ID = 2;
    private static final int NOTE_TODOS = 3;
    private static final int PARENT_TODOS = 4;

    public static final String TODO_TABLE = "Todos";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, PATH_TODOS, TODOS);
        sUriMatcher.addURI(AUTHORITY, PATH_TODOS + "/*", TODO_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_NOTE_TODOS + "/*", NOTE_TODOS);
        sUriMatcher.addURI(AUTHORITY, PATH_PARENT + "/*", PARENT_TODOS);
    }

    private SQLiteDatabase mDb;
    private DBHelper mDBHelper;

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projections, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TODO_TABLE);

        String keyColumn = getKeyColumn(uri);
        if (keyColumn != null) {
            selection = DatabaseUtils.concatenateWhere(selection, keyColumn + " = ? ");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                uri.getLastPathSegment()
            });
        }

        mDb = mDBHelper.getReadableDatabase();

        Cursor cursor = queryBuilder.query(
            mDb, projections, selection, selectionArgs,
            null, null, sortOrder
        );

        Context context = getContext();
        if (context != null) {
            // Every path reads the same table, so all cursors watch the collection URI, which
            // each write notifies.
            cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI_TODOS);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != TODOS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (values == null) {
            values = new ContentValues();
        }

        mDb = mDBHelper.getWritableDatabase();
        long id = mDb.insert(TODO_TABLE, null, values);

        if (id > 0) {
            uri = Uri.withAppendedPath(uri, values.getAsString(TodoTable.OBJECT_ID));
            notifyChange();
        }

        return uri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int returnCount = values.length;

        mDb = mDBHelper.getWritableDatabase();
        mDb.beginTransaction();

        try {
            for (ContentValues value : values) {
                insert(uri, value);
            }

            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return returnCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String keyColumn = getKeyColumn(uri);
        if (keyColumn != null) {
            selection = DatabaseUtils.concatenateWhere(selection, keyColumn + " = ? ");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                uri.getLastPathSegment()
            });
        }

        mDb = mDBHelper.getWritableDatabase();
        int count = mDb.delete(TODO_TABLE, selection, selectionArgs);
        notifyChange();

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String keyColumn = getKeyColumn(uri);
        if (keyColumn != null) {
            selection = DatabaseUtils.concatenateWhere(selection, keyColumn + " = ? ");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                uri.getLastPathSegment()
            });
        }

        if (values == null) {
            values = new ContentValues();
        }

        mDb = mDBHelper.getWritableDatabase();
        int count = mDb.update(TODO_TABLE, values, selection, selectionArgs);
        notifyChange();

        return count;
    }

    /**
     * Drops and recreates the table, which deletes every to-do.
     */
    public void dropDatabase() {
        mDb = mDBHelper.getWritableDatabase();
        mDb.beginTransaction();

        try {
            mDb.execSQL("drop table if exists " + TODO_TABLE);
            mDb.execSQL(TodoTable.CREATE_TABLE);

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "dropDatabase exception", e);
        } finally {
            mDb.endTransaction();
        }

        notifyChange();
    }

    /**
     * The column an id URI narrows by, or null for the collection URI.
     */
    private static String getKeyColumn(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case TODOS:
                return null;
            case TODO_ID:
                return TodoTable.OBJECT_ID;
            case NOTE_TODOS:
                return TodoTable.NOTE_ID;
            case PARENT_TODOS:
                return TodoTable.PARENT_ID;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private void notifyChange() {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(CONTENT_URI_TODOS, null);
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TodoTable.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static class TodoTable {
        public static final String _ID = "_id";
        public static final String OBJECT_ID = "object_id";
        public static final String REMOTE_OBJECT_ID = "remote_object_id";
        public static final String TITLE = "title";
        public static final String DONE = "done";
        public static final String DUE_DATE = "due_date";
        public static final String PRIORITY = "priority";
        public static final String REMINDER_OFFSET = "reminder_offset";
        public static final String NOTE_ID = "note_id";
        public static final String COMMENT = "comment";
        public static final String STAR = "star";
        public static final String PARENT_ID = "parent_id";
        public static final String REMOTE_PARENT_ID = "remote_parent_id";
        public static final String NEW_ADD = "new_add";

        /**
         * due_date, priority and reminder_offset use -1 for "not set". new_add marks a to-do just
         * created in the list, which sorts first until the flag is cleared.
         */
        public static final String CREATE_TABLE =
                "create table if not exists " + TODO_TABLE + "(" +
                        _ID + " integer primary key autoincrement, " +
                        OBJECT_ID + " text unique not null, " +
                        REMOTE_OBJECT_ID + " text, " +
                        TITLE + " text, " +
                        DONE + " integer default 0, " +
                        DUE_DATE + " integer default -1, " +
                        PRIORITY + " integer default -1, " +
                        REMINDER_OFFSET + " integer default -1, " +
                        NOTE_ID + " text, " +
                        COMMENT + " text, " +
                        STAR + " integer default 0, " +
                        PARENT_ID + " text, " +
                        REMOTE_PARENT_ID + " text, " +
                        NEW_ADD + " integer default 0 );";
    }
}
