/*
 * Zones are written through one insertion adapter that fills the filter columns and serializes the
 * zone with SessionTypeConverter.fromZone. Every read goes through query, which rebuilds each zone
 * with zoneFromJson and then puts back the nearby and updated columns. The two bulk updates share
 * executeShared. The LiveData reads hand their statement to the invalidation tracker, which runs
 * it again on Room's query executor after each committed change to the zone table. updateNearby
 * wraps the base class's own logic in a transaction.
 */
package io.parking.core.data.zone;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.db.SessionTypeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each zone row keeps the columns the queries filter on (id, number, nearby, updated) beside the
 * whole zone as JSON. Writes run in their own transaction; LiveData reads re-run whenever the zone
 * table changes.
 */
public final class ZoneDao_Impl extends ZoneDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Zone> __insertionAdapterOfZone;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllZones;

  private final SharedSQLiteStatement __preparedStmtOfClearNearbyZones;

  public ZoneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfZone = new EntityInsertionAdapter<Zone>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE drops a conflicting row whole, so a re-inserted zone takes the nearby
        // and updated values of the passed object, not the stored ones; inserting a zone with
        // nearby false over a nearby row clears its flag.
        return "INSERT OR REPLACE INTO `zone` (`id`,`number`,`nearby`,`updated`,`zone`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Zone value) {
        stmt.bindLong(1, value.getId());
        if (value.getNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNumber());
        }
        // SQLite has no boolean type, so nearby is stored as 1 or 0; the queries test nearby = 1,
        // and query reads any nonzero value as true.
        stmt.bindLong(3, value.getNearby() ? 1 : 0);
        stmt.bindLong(4, value.getUpdated());
        final String _tmp = SessionTypeConverter.INSTANCE.fromZone(value);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAllZones = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM zone";
      }
    };
    this.__preparedStmtOfClearNearbyZones = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE zone SET nearby = 0 WHERE  nearby = 1";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }

  @Override
  public void insert(final List<Zone> zones) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any zone fails to bind or insert, endTransaction runs without setTransactionSuccessful
      // and the whole list is rolled back.
      __insertionAdapterOfZone.insert(zones);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final Zone zone) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfZone.insert(zone);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Clearing the flags and inserting the new set happen in one transaction, so observers never
   * see an empty nearby list in between.
   */
  @Override
  public void updateNearby(final List<Zone> zones) {
    // Any transaction this class's write methods open while super runs nests inside this one and
    // commits only when it ends.
    __db.beginTransaction();
    try {
      super.updateNearby(zones);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllZones() {
    // After the commit the tracker re-runs every observed zone query, so getAll emits an empty
    // list.
    executeShared(__preparedStmtOfDeleteAllZones);
  }

  @Override
  public void clearNearbyZones() {
    // Rows stay and only their flags drop, so getNearbyZones emits an empty list until new nearby
    // zones are written.
    executeShared(__preparedStmtOfClearNearbyZones);
  }

  private void executeShared(final SharedSQLiteStatement shared) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the cached compiled statement when it is free; releasing it in finally
    // returns it even when the update throws.
    final SupportSQLiteStatement _stmt = shared.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      shared.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Zone>> getNearbyZones() {
    // The statement is kept by the LiveData and run again on each invalidation, so it is not
    // released here.
    return createListLiveData(RoomSQLiteQuery.acquire("SELECT * FROM zone WHERE nearby = 1", 0));
  }

  @Override
  public LiveData<List<Zone>> getAll() {
    return createListLiveData(RoomSQLiteQuery.acquire("SELECT * FROM zone", 0));
  }

  @Override
  public LiveData<List<Zone>> findByNumber(final String number, final long validTime) {
    // Matches a number prefix and keeps only fresh rows: number "12" with validTime 1000 keeps
    // zones "12" and "123" updated at 1001, but not "312" or any row with updated 1000. A null
    // number makes the pattern NULL and matches nothing, and % or _ in number act as wildcards.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM zone WHERE number LIKE ? || '%' AND ? < updated  ORDER BY number", 2);
    if (number == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, number);
    }
    _statement.bindLong(2, validTime);
    return createListLiveData(_statement);
  }

  @Override
  public LiveData<Zone> findById(final long id, final long validTime) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM zone WHERE id=? AND ? < updated", 2);
    _statement.bindLong(1, id);
    _statement.bindLong(2, validTime);
    // Emits null when no fresh row matches or when that row's JSON could not be read, since query
    // skips such rows.
    return __db.getInvalidationTracker().createLiveData(new String[] {"zone"}, false, new Callable<Zone>() {
      @Override
      public Zone call() throws Exception {
        final List<Zone> _result = query(_statement);
        return _result.isEmpty() ? null : _result.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Zone getZoneById(final long id) {
    return findByIdAsEntity(id);
  }

  @Override
  public Zone findByIdAsEntity(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM zone WHERE id=?", 1);
    _statement.bindLong(1, id);
    // Unlike the LiveData reads, this runs at once on the calling thread, so the statement is
    // released as soon as it returns.
    __db.assertNotSuspendingTransaction();
    try {
      final List<Zone> _result = query(_statement);
      return _result.isEmpty() ? null : _result.get(0);
    } finally {
      _statement.release();
    }
  }

  private LiveData<List<Zone>> createListLiveData(final RoomSQLiteQuery _statement) {
    return __db.getInvalidationTracker().createLiveData(new String[] {"zone"}, false, new Callable<List<Zone>>() {
      @Override
      public List<Zone> call() throws Exception {
        return query(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Rows whose JSON cannot be read are skipped. The stored flags override the ones in the JSON.
   */
  private List<Zone> query(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfNearby = CursorUtil.getColumnIndexOrThrow(_cursor, "nearby");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "zone");
      // Sized by the row count, which can exceed the result when unreadable rows are skipped.
      final List<Zone> _result = new ArrayList<Zone>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmp = _cursor.isNull(_cursorIndexOfZone) ? null : _cursor.getString(_cursorIndexOfZone);
        final Zone _item = SessionTypeConverter.INSTANCE.zoneFromJson(_tmp);
        if (_item == null) {
          continue;
        }
        _item.setNearby(_cursor.getInt(_cursorIndexOfNearby) != 0);
        _item.setUpdated(_cursor.getLong(_cursorIndexOfUpdated));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
