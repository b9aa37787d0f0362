/*
 * Serves the app's notes database to other components as a content provider with seven SQLite
 * tables: notebooks, smart notebooks, notes, files, shortcuts, tags and joined tags. Each
 * operation matches the content URI to a table; a URI with one extra segment also narrows the SQL
 * selection to that row's key column. For query, update and delete, FixUriWrapper first re-encodes
 * ids that contain slashes so they still match as one segment. Every operation opens the database
 * through the nested DBHelper, which builds the schema from the nested table classes' CREATE_TABLE
 * strings and upgrades older files step by step. Writes notify content observers, and writes to
 * the notebook, note and shortcut tables also broadcast a widget update.
 */
package com.zalvono.dsnote.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.zalvono.dsnote.migration.util.DataMigrateHelper;
import com.zalvono.dsnote.receivers.NotebookAppWidgetProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class NoteProvider extends ContentProvider {
    /**
     * Log tag used when dropDatabase logs a failure.
     */
    private static final String TAG = NoteProvider.class.getSimpleName();

    /**
     * Authority shared by every content URI below, by the matcher and by FixUriWrapper's pattern;
     * a content resolver reaches this provider only through an authority declared for it in the
     * manifest.
     */
    public static final String AUTHORITY = "com.zalvono.dsnote.notedb";
    /**
     * File name the helper opens; the helper and dropDatabase both act on this one file.
     */
    public static final String DB_NAME = "synonote.db";
    /**
     * Schema version handed to the helper; raising it makes the helper call onUpgrade, which runs
     * one step per version between the stored value and this one. A new step therefore needs a
     * matching case there, and the CREATE_TABLE strings must already contain its change for fresh
     * installs.
     */
    private static final int DB_VERSION = 19;

    private static final String PATH_NOTEBOOKS = "notebooks";
    private static final String PATH_NOTES = "notes";
    private static final String PATH_FILES = "files";
    private static final String PATH_SHORTCUTS = "shortcuts";
    private static final String PATH_TAGS = "tags";
    private static final String PATH_SMART_NOTEBOOKS = "smarts";
    private static final String PATH_JOINED_TAGS = "joined_tags";

    /**
     * Collection URIs for clients; one more path segment, e.g. .../notes/abc, addresses a single
     * row by the key column that query, update and delete choose for that table.
     */
    public static final Uri CONTENT_URI_NOTEBOOKS = Uri.parse("content://" + AUTHORITY + "/" + PATH_NOTEBOOKS);
    public static final Uri CONTENT_URI_SMART_NOTEBOOKS = Uri.parse("content://" + AUTHORITY + "/" + PATH_SMART_NOTEBOOKS);
    public static final Uri CONTENT_URI_NOTES = Uri.parse("content://" + AUTHORITY + "/" + PATH_NOTES);
    public static final Uri CONTENT_URI_FILES = Uri.parse("content://" + AUTHORITY + "/" + PATH_FILES);
    public static final Uri CONTENT_URI_SHORTCUTS = Uri.parse("content://" + AUTHORITY + "/" + PATH_SHORTCUTS);
    public static final Uri CONTENT_URI_TAGS = Uri.parse("content://" + AUTHORITY + "/" + PATH_TAGS);
    public static final Uri CONTENT_URI_JOINED_TAGS = Uri.parse("content://" + AUTHORITY + "/" + PATH_JOINED_TAGS);

    /**
     * Codes come in pairs: the first of each pair stands for the whole table and the next for one
     * item in it. In query's switch each item case sits just above its table case so that it can
     * fall through.
     */
    private static final int NOTEBOOKS = 1;
    private static final int NOTEBOOK_ID = 2;

    private static final int NOTES = 3;
    private static final int NOTE_ID = 4;

    private static final int FILES = 5;
    private static final int FILE_ID = 6;

    private static final int SHORTCUTS = 7;
    private static final int SHORTCUT_ID = 8;

    private static final int TAGS = 9;
    private static final int TAG_ID = 10;

    private static final int SMART_NOTEBOOKS = 11;
    private static final int SMART_NOTEBOOK_ID = 12;

    private static final int JOINED_TAGS = 13;
    private static final int JOINED_TAGS_ID = 14;

    /**
     * SQLite table names; the same strings feed CREATE_TABLE, the drop statements, checkTables and
     * the upgrade steps, so renaming one leaves an existing file's table under the old name and
     * checkTables then reports it missing.
     */
    public static final String NOTEBOOK_TABLE = "Notebooks";
    public static final String SMART_NOTEBOOK_TABLE = "SmartNotebooks";
    public static final String NOTE_TABLE = "Notes";
    public static final String FILE_TABLE = "Files";
    public static final String SHORTCUT_TABLE = "Shortcuts";
    public static final String TAG_TABLE = "Tags";
    public static final String JOINED_TAG_TABLE = "JoinedTags";

    /**
     * Action put on the explicit broadcast to NotebookAppWidgetProvider after insert, delete or
     * update touches the notebook, note or shortcut table.
     */
    private static final String WIDGET_UPDATE_ACTION = "com.zalvono.dsnote.aciton.NOTEBOOK_APPWIDGET_UPDATE";

    /**
     * Maps content URIs to the codes above; any other URI yields NO_MATCH, which sends each
     * operation to its default branch and an IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, PATH_NOTEBOOKS, NOTEBOOKS);
        sUriMatcher.addURI(AUTHORITY, PATH_NOTEBOOKS + "/*", NOTEBOOK_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_NOTES, NOTES);
        sUriMatcher.addURI(AUTHORITY, PATH_NOTES + "/*", NOTE_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_FILES, FILES);
        sUriMatcher.addURI(AUTHORITY, PATH_FILES + "/*", FILE_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_SHORTCUTS, SHORTCUTS);
        sUriMatcher.addURI(AUTHORITY, PATH_SHORTCUTS + "/*", SHORTCUT_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_TAGS, TAGS);
        sUriMatcher.addURI(AUTHORITY, PATH_TAGS + "/*", TAG_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_SMART_NOTEBOOKS, SMART_NOTEBOOKS);
        sUriMatcher.addURI(AUTHORITY, PATH_SMART_NOTEBOOKS + "/*", SMART_NOTEBOOK_ID);
        sUriMatcher.addURI(AUTHORITY, PATH_JOINED_TAGS, JOINED_TAGS);
        sUriMatcher.addURI(AUTHORITY, PATH_JOINED_TAGS + "/*", JOINED_TAGS_ID);
    }

    /**
     * Database most recently fetched by any method; each method fetches it again from the helper
     * before use. The helper caches its open database, so these fetches normally return the same
     * instance, which lets bulkInsert's transaction on this field cover the inserts it calls.
     */
    private SQLiteDatabase mDb;
    /**
     * Set in onCreate and used by every operation; it opens, creates or upgrades the file lazily
     * on the first get...Database call.
     */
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
    public Cursor query(Uri inUri, String[] projections, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Matching uses the wrapper's re-encoded URI, while the cursor's notification URI stays
        // the caller's original inUri.
        FixUriWrapper uriWrapper = new FixUriWrapper(inUri);

        switch (sUriMatcher.match(uriWrapper.getMatchUri())) {
            // Each item case adds its key filter and then falls through, with no break, to the
            // table case below it, which sets the table.
            case NOTEBOOK_ID:
                selection = DatabaseUtils.concatenateWhere(selection, NotebookTable.OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
            case NOTEBOOKS:
                queryBuilder.setTables(NOTEBOOK_TABLE);
                break;

            case NOTE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, NoteTable.OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
            case NOTES:
                queryBuilder.setTables(NOTE_TABLE);
                break;

            // Files are keyed by file_id, which the schema does not declare unique, so one item
            // URI can return several rows.
            case FILE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, FileTable.FILE_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
            case FILES:
                queryBuilder.setTables(FILE_TABLE);
                break;

            // Shortcuts are addressed by the id of the object they point to, not by their own row
            // id; ref_object_id is unique, so at most one row matches.
            case SHORTCUT_ID:
                selection = DatabaseUtils.concatenateWhere(selection, ShortcutTable.REF_OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
            case SHORTCUTS:
                queryBuilder.setTables(SHORTCUT_TABLE);
                break;

            case TAG_ID:
                selection = DatabaseUtils.concatenateWhere(selection, TagTable.TAG_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
            case TAGS:
                queryBuilder.setTables(TAG_TABLE);
                break;

            // Uses NotebookTable's constant, whose string object_id is the same as
            // SmartNotebookTable's key column.
            case SMART_NOTEBOOK_ID:
                selection = DatabaseUtils.concatenateWhere(selection, NotebookTable.OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
            case SMART_NOTEBOOKS:
                queryBuilder.setTables(SMART_NOTEBOOK_TABLE);
                break;

            // JoinedTagTable inherits TagTable's column names, so tag_id is the key here too.
            case JOINED_TAGS_ID:
                selection = DatabaseUtils.concatenateWhere(selection, TagTable.TAG_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
            case JOINED_TAGS:
                queryBuilder.setTables(JOINED_TAG_TABLE);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + inUri);
        }

        mDb = mDBHelper.getReadableDatabase();

        // No grouping or having clause is applied; a null sortOrder leaves the row order to
        // SQLite.
        Cursor cursor = queryBuilder.query(
            mDb, projections, selection, selectionArgs,
            null, null, sortOrder
        );

        Context context = getContext();
        if (context != null) {
            // Registers the cursor on the caller's URI for itself and its descendants, so a cursor
            // on the notes collection also hears a later notifyChange for notes/42 from insert,
            // update or delete.
            cursor.setNotificationUri(context.getContentResolver(), inUri);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri inUri, ContentValues values) {
        long id;
        String table;

        switch (sUriMatcher.match(inUri)) {
            case NOTEBOOKS:
                table = NOTEBOOK_TABLE;
                break;

            case NOTES:
                table = NOTE_TABLE;
                break;

            case FILES:
                table = FILE_TABLE;
                break;

            case SHORTCUTS:
                table = SHORTCUT_TABLE;
                break;

            case TAGS:
                table = TAG_TABLE;
                break;

            case SMART_NOTEBOOKS:
                table = SMART_NOTEBOOK_TABLE;
                break;

            case JOINED_TAGS:
                table = JOINED_TAG_TABLE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + inUri);
        }

        if (values == null) {
            values = new ContentValues();
        }

        mDb = mDBHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, such as a
        // duplicate object_id or a missing not-null column like title.
        id = mDb.insert(table, null, values);

        if (id > 0) {
            inUri = ContentUris.withAppendedId(inUri, id);

            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(inUri, null);

                // Only notebook, note and shortcut writes refresh the widget; writes to the other
                // tables only notify observers.
                if (table.equals(SHORTCUT_TABLE) || table.equals(NOTEBOOK_TABLE) ||
                        table.equals(NOTE_TABLE)) {
                    Intent intent = new Intent(context, NotebookAppWidgetProvider.class);
                    intent.setAction(WIDGET_UPDATE_ACTION);
                    context.sendBroadcast(intent);
                }
            }
        }

        return inUri;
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
    public int delete(Uri inUri, String selection, String[] selectionArgs) {
        int count;
        String table;
        FixUriWrapper uriWrapper = new FixUriWrapper(inUri);

        switch (sUriMatcher.match(uriWrapper.getMatchUri())) {
            case NOTEBOOKS:
                table = NOTEBOOK_TABLE;
                break;
            case NOTEBOOK_ID:
                selection = DatabaseUtils.concatenateWhere(selection, NotebookTable.OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = NOTEBOOK_TABLE;
                break;

            case NOTES:
                table = NOTE_TABLE;
                break;
            case NOTE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, NoteTable.OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = NOTE_TABLE;
                break;

            case FILES:
                table = FILE_TABLE;
                break;
            case FILE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, FileTable.FILE_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = FILE_TABLE;
                break;

            case SHORTCUTS:
                table = SHORTCUT_TABLE;
                break;
            case SHORTCUT_ID:
                selection = DatabaseUtils.concatenateWhere(selection, ShortcutTable.REF_OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = SHORTCUT_TABLE;
                break;

            case TAGS:
                table = TAG_TABLE;
                break;
            case TAG_ID:
                selection = DatabaseUtils.concatenateWhere(selection, TagTable.TAG_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = TAG_TABLE;
                break;

            case SMART_NOTEBOOKS:
                table = SMART_NOTEBOOK_TABLE;
                break;
            case SMART_NOTEBOOK_ID:
                selection = DatabaseUtils.concatenateWhere(selection, NotebookTable.OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = SMART_NOTEBOOK_TABLE;
                break;

            case JOINED_TAGS:
                table = JOINED_TAG_TABLE;
                break;
            case JOINED_TAGS_ID:
                selection = DatabaseUtils.concatenateWhere(selection, TagTable.TAG_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = JOINED_TAG_TABLE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + inUri);
        }

        mDb = mDBHelper.getWritableDatabase();
        count = mDb.delete(table, selection, selectionArgs);
        Context context = getContext();

        if (context != null) {
            context.getContentResolver().notifyChange(inUri, null);

            if (table.equals(SHORTCUT_TABLE) || table.equals(NOTEBOOK_TABLE) ||
                    table.equals(NOTE_TABLE)) {
                Intent intent = new Intent(context, NotebookAppWidgetProvider.class);
                intent.setAction(WIDGET_UPDATE_ACTION);
                context.sendBroadcast(intent);
            }
        }

        return count;
    }

    @Override
    public int update(Uri inUri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        String table;
        FixUriWrapper uriWrapper = new FixUriWrapper(inUri);

        switch (sUriMatcher.match(uriWrapper.getMatchUri())) {
            case NOTEBOOKS:
                table = NOTEBOOK_TABLE;
                break;
            case NOTEBOOK_ID:
                selection = DatabaseUtils.concatenateWhere(selection, NotebookTable.OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = NOTEBOOK_TABLE;
                break;

            case NOTES:
                table = NOTE_TABLE;
                break;
            case NOTE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, NoteTable.OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = NOTE_TABLE;
                break;

            case FILES:
                table = FILE_TABLE;
                break;
            case FILE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, FileTable.FILE_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = FILE_TABLE;
                break;

            case SHORTCUTS:
                table = SHORTCUT_TABLE;
                break;
            case SHORTCUT_ID:
                selection = DatabaseUtils.concatenateWhere(selection, ShortcutTable.REF_OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = SHORTCUT_TABLE;
                break;

            case TAGS:
                table = TAG_TABLE;
                break;
            case TAG_ID:
                selection = DatabaseUtils.concatenateWhere(selection, TagTable.TAG_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = TAG_TABLE;
                break;

            case SMART_NOTEBOOKS:
                table = SMART_NOTEBOOK_TABLE;
                break;
            case SMART_NOTEBOOK_ID:
                selection = DatabaseUtils.concatenateWhere(selection, NotebookTable.OBJECT_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = SMART_NOTEBOOK_TABLE;
                break;

            case JOINED_TAGS:
                table = JOINED_TAG_TABLE;
                break;
            case JOINED_TAGS_ID:
                selection = DatabaseUtils.concatenateWhere(selection, TagTable.TAG_ID + " = ? ");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
                    uriWrapper.getLastPathSegment()
                });
                table = JOINED_TAG_TABLE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + inUri);
        }

        if (values == null) {
            values = new ContentValues();
        }

        mDb = mDBHelper.getWritableDatabase();
        count = mDb.update(table, values, selection, selectionArgs);
        Context context = getContext();

        if (context != null) {
            context.getContentResolver().notifyChange(inUri, null);

            if (table.equals(SHORTCUT_TABLE) || table.equals(NOTEBOOK_TABLE) ||
                    table.equals(NOTE_TABLE)) {
                Intent intent = new Intent(context, NotebookAppWidgetProvider.class);
                intent.setAction(WIDGET_UPDATE_ACTION);
                context.sendBroadcast(intent);
            }
        }

        return count;
    }

    /**
     * Returns true only when all seven tables exist: each table name found in sqlite_master is
     * removed from the expected set, so any name left over is missing. Extra tables do not affect
     * the result, and indexes and views are filtered out by the type clause. Example: a file
     * lacking JoinedTags leaves that one name in the set and returns false.
     */
    public boolean checkTables() {
        HashSet<String> tables = new HashSet<String>(Arrays.asList(
            NOTEBOOK_TABLE,
            SMART_NOTEBOOK_TABLE,
            NOTE_TABLE,
            FILE_TABLE,
            SHORTCUT_TABLE,
            TAG_TABLE,
            JOINED_TAG_TABLE
        ));

        mDb = mDBHelper.getReadableDatabase();
        Cursor cursor = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        while (cursor.moveToNext()) {
            tables.remove(cursor.getString(cursor.getColumnIndex("name")));
        }

        cursor.close();
        return tables.isEmpty();
    }

    /**
     * Empties the store by dropping and recreating all seven tables in one transaction, which
     * leaves the current schema with no rows. If any statement throws, the exception is only
     * logged and the transaction ends without being marked successful, so SQLite rolls back and
     * the old tables stay as they were; callers are not told. The version stored in the file is
     * left unchanged.
     */
    public void dropDatabase() {
        mDb = mDBHelper.getWritableDatabase();
        mDb.beginTransaction();

        try {
            mDb.execSQL("drop table if exists " + NOTEBOOK_TABLE);
            mDb.execSQL("drop table if exists " + SMART_NOTEBOOK_TABLE);
            mDb.execSQL("drop table if exists " + NOTE_TABLE);
            mDb.execSQL("drop table if exists " + FILE_TABLE);
            mDb.execSQL("drop table if exists " + SHORTCUT_TABLE);
            mDb.execSQL("drop table if exists " + TAG_TABLE);
            mDb.execSQL("drop table if exists " + JOINED_TAG_TABLE);

            // Recreation uses the same strings as DBHelper.onCreate, so the result matches a fresh
            // install.
            mDb.execSQL(NotebookTable.CREATE_TABLE);
            mDb.execSQL(SmartNotebookTable.CREATE_TABLE);
            mDb.execSQL(NoteTable.CREATE_TABLE);
            mDb.execSQL(FileTable.CREATE_TABLE);
            mDb.execSQL(ShortcutTable.CREATE_TABLE);
            mDb.execSQL(TagTable.CREATE_TABLE);
            mDb.execSQL(JoinedTagTable.CREATE_TABLE);

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "dropDatabase exception", e);
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Opens the database file and builds or migrates its schema; SQLiteOpenHelper calls onCreate
     * for a new file and onUpgrade when the stored version is below DB_VERSION.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        /**
         * Kept for upgrade step 18, which needs a context to resolve the destination root.
         */
        private Context mContext;

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(NotebookTable.CREATE_TABLE);
            db.execSQL(SmartNotebookTable.CREATE_TABLE);
            db.execSQL(NoteTable.CREATE_TABLE);
            db.execSQL(FileTable.CREATE_TABLE);
            db.execSQL(ShortcutTable.CREATE_TABLE);
            db.execSQL(TagTable.CREATE_TABLE);
            db.execSQL(JoinedTagTable.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (int i = oldVersion; i < newVersion; ++i) {
                db.beginTransaction();

                boolean isTransactionSuccess = true;
                switch (i) {
                    case 11:
                        // ALTER TABLE ... ADD COLUMN fails if the column already exists, so each
                        // such step must run once; the loop range gives that for a file at its
                        // stored version.
                        db.execSQL("ALTER TABLE " + NOTE_TABLE +
                                " add column " + NoteTable.INDIVIDUAL_SHARED + " integer default 0");
                        break;

                    case 12:
                        db.execSQL("ALTER TABLE " + NOTEBOOK_TABLE +
                                " add column " + NotebookTable.STACK + " text");
                        db.execSQL("ALTER TABLE " + NOTEBOOK_TABLE +
                                " add column " + NotebookTable.ARCHIVE + " integer default 0");
                        break;

                    case 13:
                        db.execSQL("ALTER TABLE " + SHORTCUT_TABLE +
                                " add column " + ShortcutTable.TITLE + " text");
                        break;

                    case 14:
                        db.execSQL("ALTER TABLE " + NOTE_TABLE +
                                " add column " + NoteTable.EMPTY + " integer default 0");
                        break;

                    case 15:
                        db.execSQL("ALTER TABLE " + FILE_TABLE +
                                " add column " + FileTable.CONVERT + " integer default 0");
                        db.execSQL("ALTER TABLE " + FILE_TABLE +
                                " add column " + FileTable.ROTATE + " integer default 0");
                        db.execSQL("ALTER TABLE " + FILE_TABLE +
                                " add column " + FileTable.SOURCE + " text");
                        break;

                    case 16:
                        // Uses the current definition; a later change to this table must come as
                        // its own later step so that files already past this step receive it.
                        db.execSQL(SmartNotebookTable.CREATE_TABLE);
                        break;

                    case 17:
                        db.execSQL(JoinedTagTable.CREATE_TABLE);
                        break;

                    // Migrate file table and note table
                    case 18:
                        // Both roots end with a separator so that only whole directory names
                        // match: with a source root of /a/b, a path /a/b/x is rewritten while
                        // /a/bc/x is left alone. SQL REPLACE substitutes every occurrence in the
                        // value, not just a leading one, and NULL paths stay NULL.
                        String sourceRoot = DataMigrateHelper.InfoV1.getSourceRoot().getPath() + File.separator;
                        String destRoot = DataMigrateHelper.InfoV1.getDestRoot(mContext).getPath() + File.separator;

                        db.execSQL("UPDATE " + FILE_TABLE + " SET " +
                                FileTable.PATH + " = REPLACE(" + FileTable.PATH + ", ?, ?)",
                                new Object[] { sourceRoot, destRoot }
                        );
                        db.execSQL("UPDATE " + NOTE_TABLE + " SET " +
                                NoteTable.THUMB_PATH + " = REPLACE(" + NoteTable.THUMB_PATH + ", ?, ?)",
                                new Object[] { sourceRoot, destRoot }
                        );
                        break;

                    default:
                        // Steps with no case here, such as versions below 11, make no change.
                        // Their empty transaction is still marked successful, as an unsuccessful
                        // nested transaction would fail the helper's outer upgrade transaction.
                        isTransactionSuccess = true;
                        break;
                }

                if (isTransactionSuccess) {
                    db.setTransactionSuccessful();
                }

                // Ending each step's transaction before the next one begins keeps the nesting
                // balanced inside the helper's outer transaction.
                db.endTransaction();
            }
        }
    }

    /**
     * Column names and schema for notebooks; object_id is the required unique key that
     * notebooks/<id> URIs filter on, and remote_object_id is unique but nullable, so any number of
     * rows may leave it NULL.
     */
    public static class NotebookTable {
        public static final String _ID = "_id";
        public static final String OBJECT_ID = "object_id";
        public static final String REMOTE_OBJECT_ID = "remote_object_id";
        public static final String TITLE = "title";
        public static final String OWNER = "owner";
        public static final String ACL = "acl";
        public static final String VERSION = "version";
        public static final String MTIME = "mtime";
        public static final String CTIME = "ctime";
        public static final String ITEMS = "items";
        public static final String PRESET = "preset";
        public static final String STACK = "stack";
        public static final String ARCHIVE = "archive";

        /**
         * stack and archive, added by step 12, are already included so new installs have them; "if
         * not exists" lets the string run against a file that already holds the table without
         * failing.
         */
        public static final String CREATE_TABLE =
                "create table if not exists " + NOTEBOOK_TABLE + "(" +
                        _ID + " integer primary key autoincrement, " +
                        OBJECT_ID + " text unique not null, " +
                        REMOTE_OBJECT_ID + " text unique, " +
                        TITLE + " text not null, " +
                        OWNER + " integer default -1, " +
                        ACL + " text, " +
                        VERSION + " text, " +
                        MTIME + " timestamp default CURRENT_TIMESTAMP, " +
                        CTIME + " timestamp default CURRENT_TIMESTAMP, " +
                        ITEMS + " text, " +
                        PRESET + " integer default 0, " +
                        STACK + " text, " +
                        ARCHIVE + " integer default 0 );";
    }

    /**
     * Schema for the SmartNotebooks table; title and query are required, and link_id, like
     * remote_object_id, is unique but nullable.
     */
    public static class SmartNotebookTable {
        public static final String _ID = "_id";
        public static final String OBJECT_ID = "object_id";
        public static final String REMOTE_OBJECT_ID = "remote_object_id";
        public static final String LINK_ID = "link_id";
        public static final String TITLE = "title";
        public static final String QUERY = "query";
        public static final String OWNER = "owner";
        public static final String CATEGORY = "category";
        public static final String CTIME = "ctime";
        public static final String MTIME = "mtime";
        public static final String PERM = "perm";
        public static final String ACL = "acl";

        public static final String CREATE_TABLE =
                "create table if not exists " + SMART_NOTEBOOK_TABLE + "(" +
                        _ID + " integer primary key autoincrement, " +
                        OBJECT_ID + " text unique not null, " +
                        REMOTE_OBJECT_ID + " text unique, " +
                        LINK_ID + " text unique, " +
                        TITLE + " text not null, " +
                        QUERY + " text not null, " +
                        OWNER + " integer default -1, " +
                        CATEGORY + " text, " +
                        CTIME + " timestamp default CURRENT_TIMESTAMP, " +
                        MTIME + " timestamp default CURRENT_TIMESTAMP, " +
                        PERM + " text, " +
                        ACL + " text );";
    }

    /**
     * Column names and schema for notes; object_id is the key that notes/<id> URIs filter on, and
     * parent_id is required text.
     */
    public static class NoteTable {
        public static final String _ID = "_id";
        public static final String OBJECT_ID = "object_id";
        public static final String REMOTE_OBJECT_ID = "remote_object_id";
        public static final String SOURCE_URL = "source_url";
        public static final String TAGS = "tags";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String LOCATION = "location";
        public static final String TITLE = "title";
        public static final String THUMB = "thumb";
        public static final String THUMB_PATH = "thumb_path";
        public static final String DESC = "desc";
        public static final String OWNER = "owner";
        public static final String ACL = "acl";
        public static final String PERM = "perm";
        public static final String VERSION = "version";
        public static final String MTIME = "mtime";
        public static final String CTIME = "ctime";
        public static final String RECYCLE = "recycle";
        public static final String ENCRYPT = "encrypt";
        public static final String TOKEN = "token";
        public static final String INDIVIDUAL_JOINED = "individual_joined";
        public static final String INDIVIDUAL_SHARED = "individual_shared";
        public static final String EMPTY = "empty";
        public static final String PARENT_ID = "parent_id";

        /**
         * individual_shared and empty come from steps 11 and 14; thumb_path is one of the two
         * columns that step 18 rewrites.
         */
        public static final String CREATE_TABLE =
                "create table if not exists " + NOTE_TABLE + "(" +
                        _ID + " integer primary key autoincrement, " +
                        OBJECT_ID + " text unique not null, " +
                        REMOTE_OBJECT_ID + " text unique, " +
                        SOURCE_URL + " text, " +
                        TAGS + " text, " +
                        LATITUDE + " real, " +
                        LONGITUDE + " real, " +
                        LOCATION + " text, " +
                        TITLE + " text not null, " +
                        THUMB + " text, " +
                        THUMB_PATH + " text, " +
                        DESC + " text, " +
                        OWNER + " integer default -1, " +
                        ACL + " text, " +
                        PERM + " text, " +
                        VERSION + " text, " +
                        MTIME + " timestamp default CURRENT_TIMESTAMP, " +
                        CTIME + " timestamp default CURRENT_TIMESTAMP, " +
                        RECYCLE + " integer default 0, " +
                        ENCRYPT + " integer default 0, " +
                        TOKEN + " text, " +
                        INDIVIDUAL_JOINED + " integer default 0, " +
                        INDIVIDUAL_SHARED + " integer default 0, " +
                        EMPTY + " integer default 0, " +
                        PARENT_ID + " text not null );";
    }

    /**
     * Schema for files; unlike the other tables its file_id key is not unique, and path is the
     * column step 18 rewrites.
     */
    public static class FileTable {
        public static final String _ID = "_id";
        public static final String FILE_ID = "file_id";
        public static final String REMOTE_FILE_ID = "remote_file_id";
        public static final String MD5 = "md5";
        public static final String PATH = "path";
        public static final String FILENAME = "filename";
        public static final String SIZE = "size";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String TYPE = "type";
        public static final String CTIME = "ctime";
        public static final String REF = "ref";
        public static final String URL = "url";
        public static final String PROGRESS = "progress";
        public static final String CONVERT = "convert";
        public static final String ROTATE = "rotate";
        public static final String SOURCE = "source";
        public static final String PARENT_ID = "parent_id";

        /**
         * convert, rotate and source were added in step 15; size is declared long, a type name
         * that SQLite maps to NUMERIC affinity.
         */
        public static final String CREATE_TABLE =
                "create table if not exists " + FILE_TABLE + "(" +
                        _ID + " integer primary key autoincrement, " +
                        FILE_ID + " text not null, " +
                        REMOTE_FILE_ID + " text, " +
                        MD5 + " text, " +
                        PATH + " text, " +
                        FILENAME + " text not null, " +
                        SIZE + " long, " +
                        WIDTH + " integer default 0, " +
                        HEIGHT + " integer default 0, " +
                        TYPE + " text not null, " +
                        CTIME + " timestamp default CURRENT_TIMESTAMP, " +
                        REF + " text, " +
                        URL + " text, " +
                        PROGRESS + " integer default 0, " +
                        CONVERT + " integer default 0, " +
                        ROTATE + " integer default 0, " +
                        SOURCE + " text, " +
                        PARENT_ID + " text not null );";
    }

    /**
     * Schema for shortcuts; ref_object_id is unique, so each referenced object has at most one
     * shortcut row, and a second insert for it makes insert return -1. title was added in step 13.
     */
    public static class ShortcutTable {
        public static final String _ID = "_id";
        public static final String REF_OBJECT_ID = "ref_object_id";
        public static final String CATEGORY = "category";
        public static final String TITLE = "title";

        public static final String CREATE_TABLE =
                "create table if not exists " + SHORTCUT_TABLE + "(" +
                        _ID + " integer primary key autoincrement, " +
                        REF_OBJECT_ID + " text unique not null, " +
                        CATEGORY + " text not null, " +
                        TITLE + " text );";
    }

    /**
     * Column names and schema for tags; all four data columns are required, and tag_id is the
     * unique key for tags/<id> URIs.
     */
    public static class TagTable {
        public static final String _ID = "_id";
        public static final String TAG_ID = "tag_id";
        public static final String ITEMS = "items";
        public static final String CATEGORY = "category";
        public static final String TITLE = "title";

        public static final String CREATE_TABLE =
                "create table if not exists " + TAG_TABLE + "(" +
                        _ID + " integer primary key autoincrement, " +
                        TAG_ID + " text unique not null, " +
                        ITEMS + " text not null, " +
                        CATEGORY + " text not null, " +
                        TITLE + " text not null );";
    }

    /**
     * Inherits TagTable's column names but builds the separate JoinedTags table with the same
     * columns; its CREATE_TABLE hides the parent's, so JoinedTagTable.CREATE_TABLE must be named
     * to create this table.
     */
    public static class JoinedTagTable extends TagTable {
        public static final String CREATE_TABLE =
                "create table if not exists " + JOINED_TAG_TABLE + "(" +
                        _ID + " integer primary key autoincrement, " +
                        TAG_ID + " text unique not null, " +
                        ITEMS + " text not null, " +
                        CATEGORY + " text not null, " +
                        TITLE + " text not null );";
    }

    /**
     * Readies a URI for the matcher when the item id contains slashes: everything after the table
     * segment is taken as the id and percent-encoded into one segment. Example: .../files/a/b.jpg
     * splits into header .../files and id a/b.jpg, giving match URI .../files/a%2Fb.jpg and last
     * segment a/b.jpg, which then becomes the key value. A URI such as .../files/abc is left as
     * is, with last segment abc.
     */
    private static class FixUriWrapper {
        private Uri matchUri;
        private String lastPathSegment;

        public FixUriWrapper(Uri uri) {
            lastPathSegment = uri.getLastPathSegment();
            matchUri = uri;
            String uriStr = uri.toString();

            // Ids containing '/' are encoded into a single segment so the matcher sees "<path>/*"
            if (uriStr.matches("(" + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/.*?)/(.*)")) {
                // The lazy first group stops at the first slash after the table path, so header
                // keeps only the table segment and fileName keeps the rest, slashes included.
                String header = uriStr.replaceAll("(" + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/.*?)/(.*)", "$1");
                String fileName = uriStr.replaceAll("(" + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/.*?)/(.*)", "$2");

                if (fileName.contains("/")) {
                    Uri fixUri = Uri.parse(header + "/" + Uri.encode(fileName));
                    matchUri = fixUri;
                    // The raw id, not its encoded form, is what query, update and delete bind as
                    // the key value.
                    lastPathSegment = fileName;
                }
            }
        }

        public Uri getMatchUri() {
            return matchUri;
        }

        public String getLastPathSegment() {
            return lastPathSegment;
        }
    }
}
