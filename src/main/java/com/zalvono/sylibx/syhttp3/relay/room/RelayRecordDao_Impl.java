/*
 * Stores and loads RelayRecord rows in the relayRecord table of a Room database. Each write method
 * binds its arguments into a prepared statement and runs it inside its own transaction, which is
 * ended in a finally block so that a failure rolls the change back. A RoomConverters instance
 * turns string arrays, the string list and the URL into strings on the way in, and the matching
 * converter turns them back on the way out. Booleans are stored as 1 or 0. getAll rebuilds each
 * record by passing six fields to the RelayRecord constructor and applying the remaining eight
 * through setters.
 */
package com.zalvono.sylibx.syhttp3.relay.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalvono.sylibx.syhttp3.relay.RelayRecord;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one insertion adapter and two shared delete statements. All three are built once in the
 * constructor and reused on every call, and the database passed in supplies their connections and
 * transactions.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RelayRecordDao_Impl implements RelayRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RelayRecord> __insertionAdapterOfRelayRecord;

  // A single converter instance serves both writing (the from* methods) and reading (the to*
  // methods).
  private final RoomConverters __roomConverters = new RoomConverters();

  // Reused DELETE statement that matches the full four-column key. Each use sits between acquire
  // and release so the statement goes back to the pool.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RelayRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRelayRecord = new EntityInsertionAdapter<RelayRecord>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes insert an upsert. The table's primary key is serverId, isHttps,
        // networkType and wifiSsid, so inserting a record with the same four values replaces the
        // old row. Two records that differ only in, say, relayRegion therefore cannot both be
        // stored.
        return "INSERT OR REPLACE INTO `relayRecord` (`isHttps`,`serviceIds`,`pingPongPaths`,`networkType`,`wifiSsid`,`serverId`,`serverId2`,`realURL`,`realPingPongPath`,`connectivity`,`useSmartDns`,`relayRegion`,`mControlHost`,`dSExpectedFingerPrints`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RelayRecord value) {
        // Placeholders are bound by position in the column order of the query above, so adding a
        // column means changing both lists together. Booleans become integers: isHttps true binds
        // 1 and false binds 0.
        final int _tmp;
        _tmp = value.isHttps() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        // A null from the converter binds SQL NULL. serviceIds, pingPongPaths, networkType,
        // wifiSsid and serverId are declared NOT NULL with no default, so a null for any of them
        // makes the insert abort with a constraint error.
        final String _tmp_1 = __roomConverters.fromStringArray(value.getServiceIds());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        final String _tmp_2 = __roomConverters.fromStringArray(value.getPingPongPaths());
        if (_tmp_2 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_2);
        }
        if (value.getNetworkType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNetworkType());
        }
        if (value.getWifiSsid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getWifiSsid());
        }
        if (value.getServerId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getServerId());
        }
        if (value.getServerId2() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getServerId2());
        }
        final String _tmp_3 = __roomConverters.fromURL(value.getRealURL());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        if (value.getRealPingPongPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRealPingPongPath());
        }
        stmt.bindLong(10, value.getConnectivity());
        final int _tmp_4;
        _tmp_4 = value.getUseSmartDns() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        if (value.getRelayRegion() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getRelayRegion());
        }
        if (value.getMControlHost() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMControlHost());
        }
        // The fingerprints are the only List-typed field, so they use the list converter rather
        // than the array converter used for serviceIds and pingPongPaths.
        final String _tmp_5 = __roomConverters.fromStringList(value.getDSExpectedFingerPrints());
        if (_tmp_5 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_5);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The four conditions cover exactly the primary key, so one call removes at most one row.
        final String _query = "DELETE FROM relayRecord WHERE serverId = ? AND isHttps = ? AND networkType = ? AND wifiSsid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM relayRecord";
        return _query;
      }
    };
  }

  @Override
  public void insert(final RelayRecord relayRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds the record and runs the statement. If it throws,
      // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
      __insertionAdapterOfRelayRecord.insert(relayRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String serverId, final boolean https, final String networkType,
      final String wifiSsid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // Binding null makes "column = NULL" evaluate to NULL in SQL, so that call deletes nothing.
    // The key columns are NOT NULL, so no stored row holds a null there anyway.
    if (serverId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    final int _tmp;
    _tmp = https ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    if (networkType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, networkType);
    }
    _argIndex = 4;
    if (wifiSsid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, wifiSsid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release sits after endTransaction in the same finally, so the pooled statement is returned
      // even when the delete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<RelayRecord> getAll() {
    final String _sql = "SELECT * FROM relayRecord";
    // The query has no placeholders, hence zero bind arguments. The statement comes from a shared
    // pool and is released in the finally below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are resolved by name once, before the loop. getColumnIndexOrThrow throws
      // when a column is absent, so a table lacking any of the fourteen columns fails before any
      // record is built.
      final int _cursorIndexOfIsHttps = CursorUtil.getColumnIndexOrThrow(_cursor, "isHttps");
      final int _cursorIndexOfServiceIds = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceIds");
      final int _cursorIndexOfPingPongPaths = CursorUtil.getColumnIndexOrThrow(_cursor, "pingPongPaths");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfWifiSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiSsid");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfServerId2 = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId2");
      final int _cursorIndexOfRealURL = CursorUtil.getColumnIndexOrThrow(_cursor, "realURL");
      final int _cursorIndexOfRealPingPongPath = CursorUtil.getColumnIndexOrThrow(_cursor, "realPingPongPath");
      final int _cursorIndexOfConnectivity = CursorUtil.getColumnIndexOrThrow(_cursor, "connectivity");
      final int _cursorIndexOfUseSmartDns = CursorUtil.getColumnIndexOrThrow(_cursor, "useSmartDns");
      final int _cursorIndexOfRelayRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "relayRegion");
      final int _cursorIndexOfMControlHost = CursorUtil.getColumnIndexOrThrow(_cursor, "mControlHost");
      final int _cursorIndexOfDSExpectedFingerPrints = CursorUtil.getColumnIndexOrThrow(_cursor, "dSExpectedFingerPrints");
      // Capacity comes from the row count, so 3 rows reserve 3 slots. The loop adds one item per
      // row it reads.
      final List<RelayRecord> _result = new ArrayList<RelayRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RelayRecord _item;
        final boolean _tmpIsHttps;
        final int _tmp;
        // Any nonzero stored integer reads as true: 1 gives true and 0 gives false.
        _tmp = _cursor.getInt(_cursorIndexOfIsHttps);
        _tmpIsHttps = _tmp != 0;
        final String[] _tmpServiceIds;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfServiceIds)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfServiceIds);
        }
        // The isNull check keeps getString from being called on a NULL cell. The null is handed to
        // the converter as is.
        _tmpServiceIds = __roomConverters.toStringArray(_tmp_1);
        final String[] _tmpPingPongPaths;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfPingPongPaths)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfPingPongPaths);
        }
        _tmpPingPongPaths = __roomConverters.toStringArray(_tmp_2);
        final String _tmpNetworkType;
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _tmpNetworkType = null;
        } else {
          _tmpNetworkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final String _tmpWifiSsid;
        if (_cursor.isNull(_cursorIndexOfWifiSsid)) {
          _tmpWifiSsid = null;
        } else {
          _tmpWifiSsid = _cursor.getString(_cursorIndexOfWifiSsid);
        }
        final String _tmpServerId;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        // Only these six values go through the constructor, and serverId comes first here rather
        // than in column order. The other eight columns are applied through setters afterwards.
        _item = new RelayRecord(_tmpServerId,_tmpIsHttps,_tmpServiceIds,_tmpPingPongPaths,_tmpNetworkType,_tmpWifiSsid);
        final String _tmpServerId2;
        if (_cursor.isNull(_cursorIndexOfServerId2)) {
          _tmpServerId2 = null;
        } else {
          _tmpServerId2 = _cursor.getString(_cursorIndexOfServerId2);
        }
        _item.setServerId2(_tmpServerId2);
        final URL _tmpRealURL;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRealURL)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRealURL);
        }
        _tmpRealURL = __roomConverters.toURL(_tmp_3);
        _item.setRealURL(_tmpRealURL);
        final String _tmpRealPingPongPath;
        if (_cursor.isNull(_cursorIndexOfRealPingPongPath)) {
          _tmpRealPingPongPath = null;
        } else {
          _tmpRealPingPongPath = _cursor.getString(_cursorIndexOfRealPingPongPath);
        }
        _item.setRealPingPongPath(_tmpRealPingPongPath);
        // connectivity is NOT NULL in the schema, so it is read with getInt and no null check.
        _item.setConnectivity(_cursor.getInt(_cursorIndexOfConnectivity));
        final boolean _tmpUseSmartDns;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfUseSmartDns);
        _tmpUseSmartDns = _tmp_4 != 0;
        _item.setUseSmartDns(_tmpUseSmartDns);
        final String _tmpRelayRegion;
        if (_cursor.isNull(_cursorIndexOfRelayRegion)) {
          _tmpRelayRegion = null;
        } else {
          _tmpRelayRegion = _cursor.getString(_cursorIndexOfRelayRegion);
        }
        _item.setRelayRegion(_tmpRelayRegion);
        final String _tmpMControlHost;
        if (_cursor.isNull(_cursorIndexOfMControlHost)) {
          _tmpMControlHost = null;
        } else {
          _tmpMControlHost = _cursor.getString(_cursorIndexOfMControlHost);
        }
        _item.setMControlHost(_tmpMControlHost);
        final List<String> _tmpDSExpectedFingerPrints;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfDSExpectedFingerPrints)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfDSExpectedFingerPrints);
        }
        _tmpDSExpectedFingerPrints = __roomConverters.toStringList(_tmp_5);
        _item.setDSExpectedFingerPrints(_tmpDSExpectedFingerPrints);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even when a column lookup
      // or a converter throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because this class creates its own RoomConverters, so the database asks for no
  // externally provided converter for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
