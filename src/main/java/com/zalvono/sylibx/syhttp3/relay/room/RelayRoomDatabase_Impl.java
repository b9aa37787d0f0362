/*
 * Builds the SQLite open helper for a Room database that holds the single relayRecord table at
 * schema version 2. The delegate given to RoomOpenHelper does four jobs. It creates the table on
 * first use and drops it on destructive migration. On open it records the database and starts
 * invalidation tracking. It also checks the on-disk table against the expected columns.
 * relayRecordDao lazily creates one RelayRecordDao_Impl per database instance, and clearAllTables
 * empties the table and then compacts the file.
 */
package com.zalvono.sylibx.syhttp3.relay.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RelayRoomDatabase_Impl extends RelayRoomDatabase {
  private volatile RelayRecordDao _relayRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version. The first hash string passed after the delegate must stay equal
    // to the one written into room_master_table in createAllTables, or opening the file fails
    // RoomOpenHelper's identity check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The composite primary key lets the DAO's INSERT OR REPLACE overwrite a row and lets its
        // four-argument delete target exactly one row. useSmartDns defaults to 0, so a row
        // inserted without that column reads back as false.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `relayRecord` (`isHttps` INTEGER NOT NULL, `serviceIds` TEXT NOT NULL, `pingPongPaths` TEXT NOT NULL, `networkType` TEXT NOT NULL, `wifiSsid` TEXT NOT NULL, `serverId` TEXT NOT NULL, `serverId2` TEXT, `realURL` TEXT, `realPingPongPath` TEXT, `connectivity` INTEGER NOT NULL, `useSmartDns` INTEGER NOT NULL DEFAULT 0, `relayRegion` TEXT, `mControlHost` TEXT, `dSExpectedFingerPrints` TEXT, PRIMARY KEY(`serverId`, `isHttps`, `networkType`, `wifiSsid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f4041e4449110c661c7f871796ed51da')");
      }

      // Runs on destructive migration. The table is dropped first, and then each registered
      // callback receives onDestructiveMigration.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `relayRecord`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase is set and the invalidation tracker is initialised before the user callbacks
      // run, so the callbacks see the database already wired up.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares the expected table with what TableInfo.read finds on disk. Any difference in
      // column name, type, nullability, key position or default fails validation, and the message
      // holds both descriptions.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRelayRecord = new HashMap<String, TableInfo.Column>(14);
        // The fourth argument is the column's position in the primary key: serverId 1, isHttps 2,
        // networkType 3 and wifiSsid 4. It is 0 for columns outside the key.
        _columnsRelayRecord.put("isHttps", new TableInfo.Column("isHttps", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("serviceIds", new TableInfo.Column("serviceIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("pingPongPaths", new TableInfo.Column("pingPongPaths", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("networkType", new TableInfo.Column("networkType", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("wifiSsid", new TableInfo.Column("wifiSsid", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("serverId", new TableInfo.Column("serverId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("serverId2", new TableInfo.Column("serverId2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("realURL", new TableInfo.Column("realURL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("realPingPongPath", new TableInfo.Column("realPingPongPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("connectivity", new TableInfo.Column("connectivity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The "0" default matches DEFAULT 0 in the CREATE TABLE statement above. If the two
        // differed, a freshly created table would fail this check.
        _columnsRelayRecord.put("useSmartDns", new TableInfo.Column("useSmartDns", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("relayRegion", new TableInfo.Column("relayRegion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("mControlHost", new TableInfo.Column("mControlHost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelayRecord.put("dSExpectedFingerPrints", new TableInfo.Column("dSExpectedFingerPrints", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRelayRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRelayRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRelayRecord = new TableInfo("relayRecord", _columnsRelayRecord, _foreignKeysRelayRecord, _indicesRelayRecord);
        final TableInfo _existingRelayRecord = TableInfo.read(_db, "relayRecord");
        if (!_infoRelayRecord.equals(_existingRelayRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "relayRecord(com.zalvono.sylibx.syhttp3.relay.RelayRecord).\n"
                  + " Expected:\n" + _infoRelayRecord + "\n"
                  + " Found:\n" + _existingRelayRecord);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f4041e4449110c661c7f871796ed51da", "73c405fdc488f2a8531626dc0122ec6a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only relayRecord is observed, and there are no shadow tables or views to map, so both maps
    // stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "relayRecord");
  }

  @Override
  public void clearAllTables() {
    // The main thread is refused because the delete, the checkpoint and VACUUM below all do disk
    // I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `relayRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes logged changes into the main
      // file. VACUUM runs only when no outer transaction is open, since SQLite cannot vacuum
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO's empty list means no provided type converter has to be registered on the database
    // builder.
    _typeConvertersMap.put(RelayRecordDao.class, RelayRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations are declared, so this list is empty, as is the spec set above.
    return Arrays.asList();
  }

  @Override
  public RelayRecordDao relayRecordDao() {
    // Double-checked locking. The volatile field lets the fast path read without a lock, and the
    // second null check inside synchronized stops two threads from each creating a DAO, so all
    // callers share one instance.
    if (_relayRecordDao != null) {
      return _relayRecordDao;
    } else {
      synchronized(this) {
        if(_relayRecordDao == null) {
          _relayRecordDao = new RelayRecordDao_Impl(this);
        }
        return _relayRecordDao;
      }
    }
  }
}
