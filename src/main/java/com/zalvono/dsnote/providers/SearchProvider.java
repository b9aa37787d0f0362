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
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Content provider for the full-text search index under AUTHORITY. Both tables are SQLite FTS4
 * tables, so callers search them with "search_keys match ?" (or "filename match ?"). "searches"
 * holds one row per note, "searches/<noteId>" narrows by ref_object_id; "attaches" holds one row
 * per attachment, "attaches/<fileId>" narrows by file_id.
 */
public class SearchProvider extends ContentProvider {
    private static final String TAG = SearchProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.zalvono.dsnote.searchdb";
    public static final String DB_NAME = "search.db";
    private static final int DB_VERSION = 1;

    private static final String PATH_SEARCHES = "searches";
    private static final String PATH_ATTACHES = "attaches";

    public static final Uri CONTENT_URI_SEARCHES = Uri.parse("content://" + AUTHORITY + "/" + PATH_SEARCHES);
    public static final Uri CONTENT_URI_ATTACHES = Uri.parse("content://" + AUTHORITY + "/" + PATH_ATTACHES);

    private static final int SEARCHES = 1;
    private static final int SEARCH_ID = 2;
    private static final int ATTACHES = 3;
    private static final int ATTACH_ID = 4;

    public static final String SEARCH_TABLE = "searches";
    public static final String ATTACH_TABLE = "attaches";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, PATH_SEARCHES, SEARCHES);
        sUriMatcher.addURI(AUTHORITY, PATH_SEARCHES + "/*", SEARCH_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_ATTACHES, ATTACHES);
        sUriMatcher.addURI(AUTHORITY, PATH_ATTACHES + "/*", ATTACH_ID);
    }

    /**
     * FTS tables have no _id column; their row id is exposed under that name instead.
     */
    private static final String ROW_ID_AS_ID = "rowid AS " + BaseColumns._ID;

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
        queryBuilder.setTables(getTable(uri));

        String keyColumn = getKeyColumn(uri);
        if (keyColumn != null) {
            selection = DatabaseUtils.concatenateWhere(selection, keyColumn + " = ? ");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                uri.getLastPathSegment()
            });
        }

        if (projections == null) {
            projections = new String[] { ROW_ID_AS_ID, "*" };
        } else {
            projections = projections.clone();
            for (int i = 0; i < projections.length; i++) {
                if (BaseColumns._ID.equals(projections[i])) {
                    projections[i] = ROW_ID_AS_ID;
                }
            }
        }

        mDb = mDBHelper.getReadableDatabase();

        Cursor cursor = queryBuilder.query(
            mDb, projections, selection, selectionArgs,
            null, null, sortOrder
        );

        Context context = getContext();
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (getKeyColumn(uri) != null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        String table = getTable(uri);

        values = (values == null) ? new ContentValues() : statusAsText(values);

        mDb = mDBHelper.getWritableDatabase();
        long id = mDb.insert(table, null, values);

        if (id > 0) {
            uri = ContentUris.withAppendedId(uri, id);

            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }

        return uri;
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
        int count = mDb.delete(getTable(uri), selection, selectionArgs);

        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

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

        values = (values == null) ? new ContentValues() : statusAsText(values);

        mDb = mDBHelper.getWritableDatabase();
        int count = mDb.update(getTable(uri), values, selection, selectionArgs);

        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Drops and recreates both tables, which empties the index.
     */
    public void dropDatabase() {
        mDb = mDBHelper.getWritableDatabase();
        mDb.beginTransaction();

        try {
            mDb.execSQL("drop table if exists " + SEARCH_TABLE);
            mDb.execSQL("drop table if exists " + ATTACH_TABLE);

            mDb.execSQL(SearchTable.CREATE_TABLE);
            mDb.execSQL(AttachTable.CREATE_TABLE);

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "dropDatabase exception", e);
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * The table a URI names.
     */
    private static String getTable(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case SEARCHES:
            case SEARCH_ID:
                return SEARCH_TABLE;
            case ATTACHES:
            case ATTACH_ID:
                return ATTACH_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * The column an id URI narrows by, or null for a collection URI.
     */
    private static String getKeyColumn(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case SEARCH_ID:
                return SearchTable.REF_OBJECT_ID;
            case ATTACH_ID:
                return AttachTable.FILE_ID;
            default:
                return null;
        }
    }

    /**
     * FTS columns have no type affinity, so a status stored as the integer 100 would never equal
     * the string argument "100" that callers bind in "status != ?". The status is stored as text;
     * Cursor.getInt still reads it as a number.
     */
    private static ContentValues statusAsText(ContentValues values) {
        if (values.containsKey(AttachTable.STATUS) && values.get(AttachTable.STATUS) != null) {
            values = new ContentValues(values);
            values.put(AttachTable.STATUS, values.getAsString(AttachTable.STATUS));
        }
        return values;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SearchTable.CREATE_TABLE);
            db.execSQL(AttachTable.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static class SearchTable {
        public static final String REF_OBJECT_ID = "ref_object_id";
        public static final String SEARCH_KEYS = "search_keys";

        /**
         * search_keys holds the note's tokens (tags, title and, for plain notes, the text),
         * separated by spaces.
         */
        public static final String CREATE_TABLE =
                "create virtual table if not exists " + SEARCH_TABLE + " using fts4(" +
                        REF_OBJECT_ID + ", " +
                        SEARCH_KEYS + " );";
    }

    public static class AttachTable {
        public static final String PARENT_ID = "parent_id";
        public static final String FILE_ID = "file_id";
        public static final String FILENAME = "filename";
        public static final String MD5 = "md5";
        public static final String CTIME = "ctime";
        /**
         * 100: text ready, 101: waiting for extraction, 102: extraction disabled.
         */
        public static final String STATUS = "status";
        public static final String SEARCH_KEYS = "search_keys";

        public static final String CREATE_TABLE =
                "create virtual table if not exists " + ATTACH_TABLE + " using fts4(" +
                        PARENT_ID + ", " +
                        FILE_ID + ", " +
                        FILENAME + ", " +
                        MD5 + ", " +
                        CTIME + ", " +
                        STATUS + ", " +
                        SEARCH_KEYS + " );";
    }
}
