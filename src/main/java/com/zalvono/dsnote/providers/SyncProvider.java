package com.zalvono.dsnote.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/**
 * Content provider for the push queue under AUTHORITY: one row per local change waiting to be
 * sent to the server (action, source key, JSON data). The pusher reads the oldest row first by
 * ctime, so every insert gets an insert time that is later than the row queued before it.
 */
public class SyncProvider extends ContentProvider {
    private static final String TAG = SyncProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.zalvono.dsnote.syncdb";
    public static final String DB_NAME = "sync.db";
    private static final int DB_VERSION = 1;

    private static final String PATH_SYNCS = "syncs";

    public static final Uri CONTENT_URI_SYNCS = Uri.parse("content://" + AUTHORITY + "/" + PATH_SYNCS);

    private static final int SYNCS = 1;

    public static final String SYNC_TABLE = "Syncs";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, PATH_SYNCS, SYNCS);
    }

    /**
     * The last ctime handed out, so rows queued within the same millisecond still keep their
     * order.
     */
    private static long sLastCtime;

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
        checkUri(uri);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(SYNC_TABLE);

        mDb = mDBHelper.getReadableDatabase();

        // A sort order such as "ctime asc limit 1" carries its limit into the SQL as written.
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
        checkUri(uri);

        values = (values == null) ? new ContentValues() : new ContentValues(values);
        if (!values.containsKey(SyncTable.CTIME)) {
            values.put(SyncTable.CTIME, nextCtime());
        }

        mDb = mDBHelper.getWritableDatabase();
        long id = mDb.insert(SYNC_TABLE, null, values);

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
        checkUri(uri);

        mDb = mDBHelper.getWritableDatabase();
        int count = mDb.delete(SYNC_TABLE, selection, selectionArgs);

        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);

        if (values == null) {
            values = new ContentValues();
        }

        mDb = mDBHelper.getWritableDatabase();
        int count = mDb.update(SYNC_TABLE, values, selection, selectionArgs);

        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Drops and recreates the table, which empties the queue.
     */
    public void dropDatabase() {
        mDb = mDBHelper.getWritableDatabase();
        mDb.beginTransaction();

        try {
            mDb.execSQL("drop table if exists " + SYNC_TABLE);
            mDb.execSQL(SyncTable.CREATE_TABLE);

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "dropDatabase exception", e);
        } finally {
            mDb.endTransaction();
        }
    }

    private static void checkUri(Uri uri) {
        if (sUriMatcher.match(uri) != SYNCS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The current time in milliseconds, or one more than the last value when the clock has not
     * moved on since.
     */
    private static synchronized long nextCtime() {
        sLastCtime = Math.max(System.currentTimeMillis(), sLastCtime + 1);
        return sLastCtime;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SyncTable.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static class SyncTable {
        public static final String _ID = "_id";
        /**
         * The RequestEnum name of the change.
         */
        public static final String ACTION = "action";
        /**
         * The key of the changed object, mostly a local id.
         */
        public static final String SOURCE = "source";
        /**
         * The operation's data as JSON.
         */
        public static final String DATA = "data";
        /**
         * Insert time in milliseconds.
         */
        public static final String CTIME = "ctime";

        public static final String CREATE_TABLE =
                "create table if not exists " + SYNC_TABLE + "(" +
                        _ID + " integer primary key autoincrement, " +
                        ACTION + " text, " +
                        SOURCE + " text, " +
                        DATA + " text, " +
                        CTIME + " integer );";
    }
}
