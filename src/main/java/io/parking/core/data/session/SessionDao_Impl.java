/*
 * Stores session records in the SQLite table `sessions` through Room and reads them back as
 * Session objects. It reads them only as LiveData or RxJava Observable streams, which re-run their
 * query whenever that table changes. Writes go through adapters and shared statements built once
 * in the constructor. Each binds the fifteen Session properties, or just the id, to numbered
 * placeholders, turning nested objects, lists and timestamps into text through
 * SessionTypeConverter, LineItemArrayListTypeConverter, TransactionArrayListTypeConverter and
 * DateTypeConverter. Reads walk a cursor and pass each text column, or null, back through the
 * matching converter before calling the Session constructor. Every write runs in its own
 * transaction on the shared RoomDatabase, whose invalidation tracker wakes the streams afterwards.
 */
package io.parking.core.data.session;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.db.DateTypeConverter;
import io.parking.core.data.db.SessionTypeConverter;
import io.parking.core.data.lineitem.LineItem;
import io.parking.core.data.lineitem.LineItemArrayListTypeConverter;
import io.parking.core.data.payments.cards.Card;
import io.parking.core.data.space.Space;
import io.parking.core.data.vehicle.Vehicle;
import io.parking.core.data.wallet.Wallet;
import io.parking.core.data.zone.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

import org.threeten.bp.OffsetDateTime;

/**
 * Concrete SessionDao in which every method works against the one RoomDatabase passed to the
 * constructor. Reads build a fresh RoomSQLiteQuery per call, while writes reuse the adapters and
 * shared statements held in the fields below.
 */
public final class SessionDao_Impl extends SessionDao {
  /**
   * Database that every adapter, shared statement and query here runs against. It also owns the
   * transactions and the invalidation tracker that re-run the LiveData and Observable queries
   * after a write.
   */
  private final RoomDatabase __db;

  /**
   * Turns a Session into an INSERT OR REPLACE row. save and both insert methods go through it, so
   * they share the same replace-on-conflict behaviour.
   */
  private final EntityInsertionAdapter<Session> __insertionAdapterOfSession;

  /**
   * Deletes by id only, so when delete(Session) uses it, every other property of the passed
   * Session is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<Session> __deletionAdapterOfSession;

  /**
   * Rewrites all fifteen columns of the row whose id matches the passed Session; update(Session)
   * is its only user here.
   */
  private final EntityDeletionOrUpdateAdapter<Session> __updateAdapterOfSession;

  /**
   * Reusable statement that clears the whole table. deleteSessions takes its compiled form with
   * acquire and hands it back with release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteSessions;

  /**
   * Reusable single-placeholder delete used by deleteById, so a row can be removed knowing only
   * its id rather than a whole Session.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Builds every write adapter and shared statement once, so each write method reuses them instead
   * of creating statements per call.
   */
  public SessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSession = new EntityInsertionAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order here is the binding contract for bind below: position 1 is card, 7
        // is id, 11 is total and 15 is vehicle. Adding or reordering a column means changing both
        // places together, or values land in the wrong columns. OR REPLACE means a row that
        // clashes with an existing one on a uniqueness constraint replaces it instead of failing
        // the insert.
        return "INSERT OR REPLACE INTO `sessions` (`card`,`wallet`,`thirdParty`,`currency`,`endTime`,`fees`,`id`,`purchasedEndTime`,`space`,`startTime`,`total`,`transactions`,`user_id`,`zone`,`vehicle`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the fifteen placeholders from one Session. Each null converter or getter result
      // becomes SQL NULL and everything else is stored as text, except id, total and user_id,
      // which are bound as numbers.
      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        // Card is stored as the string SessionTypeConverter produces. Reading it back relies on
        // cardFromJson accepting that same string, so the two converter methods must stay in step.
        final String _tmp = SessionTypeConverter.INSTANCE.fromCard(value.getCard());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        final String _tmp_1 = SessionTypeConverter.INSTANCE.fromWallet(value.getWallet());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        // thirdParty and currency are plain strings and need no converter; the getter is called
        // once for the null test and again for the value.
        if (value.getThirdParty() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getThirdParty());
        }
        if (value.getCurrency() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCurrency());
        }
        // Timestamps are stored as DateTypeConverter text. The read queries wrap this column in
        // SQLite datetime(), so the text must be in a form datetime() can parse, or the row drops
        // out of the time filters.
        final String _tmp_2 = DateTypeConverter.INSTANCE.fromOffsetDateTime(value.getEndTime());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        // The fee list is flattened into one text value; on read,
        // LineItemArrayListTypeConverter.fromString gets that text back, or null for a NULL
        // column.
        final String _tmp_3 = LineItemArrayListTypeConverter.INSTANCE.fromArrayList(value.getFees());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        // id is bound as a primitive long, so it is never NULL; delete and update later match rows
        // on this same value.
        stmt.bindLong(7, value.getId());
        final String _tmp_4 = DateTypeConverter.INSTANCE.fromOffsetDateTime(value.getPurchasedEndTime());
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_4);
        }
        final String _tmp_5 = SessionTypeConverter.INSTANCE.fromSpace(value.getSpace());
        if (_tmp_5 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_5);
        }
        final String _tmp_6 = DateTypeConverter.INSTANCE.fromOffsetDateTime(value.getStartTime());
        if (_tmp_6 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_6);
        }
        // total goes in through bindDouble but every query reads it with getFloat, so a value
        // needing more than float precision does not survive the round trip.
        stmt.bindDouble(11, value.getTotal());
        // Transactions use their own list converter, paired with
        // TransactionArrayListTypeConverter.fromString on the read side.
        final String _tmp_7 = TransactionArrayListTypeConverter.INSTANCE.fromArrayList(value.getTransactions());
        if (_tmp_7 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_7);
        }
        // user_id is bound like id, as a non-null long.
        stmt.bindLong(13, value.getUser_id());
        final String _tmp_8 = SessionTypeConverter.INSTANCE.fromZone(value.getZone());
        if (_tmp_8 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_8);
        }
        // Vehicle fills the last placeholder, 15; the INSERT has exactly fifteen placeholders, so
        // nothing more is bound.
        final String _tmp_9 = SessionTypeConverter.INSTANCE.fromVehicle(value.getVehicle());
        if (_tmp_9 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_9);
        }
      }
    };
    // handle binds one Session and runs this DELETE, so only the id decides which row goes.
    this.__deletionAdapterOfSession = new EntityDeletionOrUpdateAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `sessions` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        // The DELETE has a single placeholder, so only the id is read from the Session.
        stmt.bindLong(1, value.getId());
      }
    };
    // Uses the same fifteen column bindings as the insertion adapter, plus the id again for the
    // WHERE clause.
    this.__updateAdapterOfSession = new EntityDeletionOrUpdateAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        // With UPDATE OR ABORT, a constraint violation undoes the statement and raises an
        // exception, which also makes update(Session) roll back its transaction. If no row has the
        // given id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `sessions` SET `card` = ?,`wallet` = ?,`thirdParty` = ?,`currency` = ?,`endTime` = ?,`fees` = ?,`id` = ?,`purchasedEndTime` = ?,`space` = ?,`startTime` = ?,`total` = ?,`transactions` = ?,`user_id` = ?,`zone` = ?,`vehicle` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        final String _tmp = SessionTypeConverter.INSTANCE.fromCard(value.getCard());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        final String _tmp_1 = SessionTypeConverter.INSTANCE.fromWallet(value.getWallet());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        if (value.getThirdParty() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getThirdParty());
        }
        if (value.getCurrency() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCurrency());
        }
        final String _tmp_2 = DateTypeConverter.INSTANCE.fromOffsetDateTime(value.getEndTime());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final String _tmp_3 = LineItemArrayListTypeConverter.INSTANCE.fromArrayList(value.getFees());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
        // id is also written in the SET list, with the same value as the WHERE id, so the row
        // keeps its key.
        stmt.bindLong(7, value.getId());
        final String _tmp_4 = DateTypeConverter.INSTANCE.fromOffsetDateTime(value.getPurchasedEndTime());
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_4);
        }
        final String _tmp_5 = SessionTypeConverter.INSTANCE.fromSpace(value.getSpace());
        if (_tmp_5 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_5);
        }
        final String _tmp_6 = DateTypeConverter.INSTANCE.fromOffsetDateTime(value.getStartTime());
        if (_tmp_6 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_6);
        }
        stmt.bindDouble(11, value.getTotal());
        final String _tmp_7 = TransactionArrayListTypeConverter.INSTANCE.fromArrayList(value.getTransactions());
        if (_tmp_7 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_7);
        }
        stmt.bindLong(13, value.getUser_id());
        final String _tmp_8 = SessionTypeConverter.INSTANCE.fromZone(value.getZone());
        if (_tmp_8 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_8);
        }
        final String _tmp_9 = SessionTypeConverter.INSTANCE.fromVehicle(value.getVehicle());
        if (_tmp_9 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_9);
        }
        // Placeholder 16 is the WHERE id. Since 7 and 16 both come from getId, an update can never
        // move a row to a different id.
        stmt.bindLong(16, value.getId());
      }
    };
    // Whole-table delete used by deleteSessions; it takes no arguments, so nothing is bound after
    // acquire.
    this.__preparedStmtOfDeleteSessions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sessions";
        return _query;
      }
    };
    // Delete by raw id, used by deleteById; it matches the same id column as the deletion adapter.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sessions WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Empty list: this DAO reaches every converter through its INSTANCE field, so no converter
   * objects need to be handed to the database builder.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }

  /**
   * Removes the row with sessionId. An id with no row deletes nothing and raises no error, because
   * the affected-row count from executeUpdateDelete is ignored.
   */
  @Override
  public void deleteById(final long sessionId) {
    // Room check, made before any statement is acquired, that rejects this blocking call when it
    // is made from inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. It must be paired with the release in the
    // finally below; otherwise the statement stays marked in use and later calls compile new ones.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // Placeholder 1 is the only one in the DELETE; placeholders are numbered from 1, not 0.
    _stmt.bindLong(_argIndex, sessionId);
    // Running even a single delete in an explicit transaction means the invalidation tracker sees
    // the change when the transaction ends and re-runs the observed queries.
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so the caller cannot tell whether the id existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction ends before the statement is released. If executeUpdateDelete threw,
      // setTransactionSuccessful was skipped, so endTransaction rolls the delete back.
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * Empties the table. Observed list queries then re-run and emit empty lists, and getSession
   * emits null.
   */
  @Override
  public void deleteSessions() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSessions.acquire();
    __db.beginTransaction();
    try {
      // Clears all rows in one statement, so observers see the table go from full to empty in a
      // single change.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSessions.release(_stmt);
    }
  }

  /**
   * Returns, as LiveData, the sessions whose endTime is after now, newest start first. now is
   * converted and bound once here, so every re-run compares against that same fixed moment. A
   * session whose end passes later keeps appearing until the caller asks for a new LiveData with a
   * newer now.
   */
  @Override
  public LiveData<List<Session>> getActiveSessions(final OffsetDateTime now) {
    // Both sides go through SQLite datetime(), which yields text to the second, so normalized
    // values are compared rather than raw strings. Example: endTime 10:00:00.700 and now
    // 10:00:00.200 both become 10:00:00, the strict > fails, and that session is not active.
    final String _sql = "\n"
            + "        SELECT * FROM sessions\n"
            + "        WHERE datetime(sessions.endTime) > datetime(?)\n"
            + "        ORDER BY datetime(startTime) DESC\n"
            + "        ";
    // One argument slot for the single ? in the SQL. The query object is reused for every re-run
    // and goes back to Room's pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // If the converter returns null for now, NULL is bound. datetime(NULL) is NULL, the WHERE is
    // never true, and the LiveData always holds an empty list.
    final String _tmp = DateTypeConverter.INSTANCE.fromOffsetDateTime(now);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // Re-runs the callable whenever the sessions table is invalidated while the LiveData is
    // active; the false argument means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"sessions"}, false, new Callable<List<Session>>() {
      @Override
      public List<Session> call() throws Exception {
        // Runs the bound query; the finally closes the cursor whether mapping succeeds or throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name once per run, not once per row. A missing column throws
          // instead of letting the code read the wrong index.
          final int _cursorIndexOfCard = CursorUtil.getColumnIndexOrThrow(_cursor, "card");
          final int _cursorIndexOfWallet = CursorUtil.getColumnIndexOrThrow(_cursor, "wallet");
          final int _cursorIndexOfThirdParty = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdParty");
          final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPurchasedEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedEndTime");
          final int _cursorIndexOfSpace = CursorUtil.getColumnIndexOrThrow(_cursor, "space");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfTransactions = CursorUtil.getColumnIndexOrThrow(_cursor, "transactions");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "zone");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle");
          // The list is presized to the row count; with no matching rows the result is an empty
          // list, never null.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Card _tmpCard;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCard)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfCard);
            }
            // cardFromJson is called even for SQL NULL, with null as input, so what a missing card
            // becomes is up to that converter.
            _tmpCard = SessionTypeConverter.INSTANCE.cardFromJson(_tmp_1);
            final Wallet _tmpWallet;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfWallet)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfWallet);
            }
            _tmpWallet = SessionTypeConverter.INSTANCE.walletFromJson(_tmp_2);
            final String _tmpThirdParty;
            if (_cursor.isNull(_cursorIndexOfThirdParty)) {
              _tmpThirdParty = null;
            } else {
              _tmpThirdParty = _cursor.getString(_cursorIndexOfThirdParty);
            }
            final String _tmpCurrency;
            if (_cursor.isNull(_cursorIndexOfCurrency)) {
              _tmpCurrency = null;
            } else {
              _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            }
            final OffsetDateTime _tmpEndTime;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfEndTime)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfEndTime);
            }
            // A NULL endTime reaches toOffsetDateTime as null, the same way every nullable text
            // column below reaches its converter.
            _tmpEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_3);
            final ArrayList<LineItem> _tmpFees;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfFees)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfFees);
            }
            _tmpFees = LineItemArrayListTypeConverter.INSTANCE.fromString(_tmp_4);
            final long _tmpId;
            // id and user_id are read with getLong without a null test, matching how they were
            // bound as non-null longs.
            _tmpId = _cursor.getLong(_cursorIndexOfSessionId);
            final OffsetDateTime _tmpPurchasedEndTime;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfPurchasedEndTime)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfPurchasedEndTime);
            }
            _tmpPurchasedEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_5);
            final Space _tmpSpace;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfSpace)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfSpace);
            }
            _tmpSpace = SessionTypeConverter.INSTANCE.spaceFromJson(_tmp_6);
            final OffsetDateTime _tmpStartTime;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfStartTime)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfStartTime);
            }
            _tmpStartTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_7);
            final float _tmpTotal;
            // total comes back as a float here, though it was written with bindDouble.
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfTransactions)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfTransactions);
            }
            _tmpTransactions = TransactionArrayListTypeConverter.INSTANCE.fromString(_tmp_8);
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfZone)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfZone);
            }
            _tmpZone = SessionTypeConverter.INSTANCE.zoneFromJson(_tmp_9);
            final Vehicle _tmpVehicle;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfVehicle)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfVehicle);
            }
            _tmpVehicle = SessionTypeConverter.INSTANCE.vehicleFromJson(_tmp_10);
            // Arguments follow the INSERT column order, and the constructor is positional.
            // Swapping two values of the same type, such as the three OffsetDateTime values or id
            // and user_id, would still compile and silently mix fields.
            final Session _item = new Session(_tmpCard,_tmpWallet,_tmpThirdParty,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpPurchasedEndTime,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing here frees the cursor after each run; the query itself stays bound for the
          // next run.
          _cursor.close();
        }
      }

      // The shared RoomSQLiteQuery lives as long as this callable and goes back to Room's pool
      // only when the callable is garbage-collected. That is why it is not released after each
      // run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * RxJava version of getActiveSessions with the same SQL and the same fixed now. It emits a list
   * on subscription and again after each change to sessions.
   */
  @Override
  public Observable<List<Session>> getActiveSessionsFlowable(final OffsetDateTime now) {
    final String _sql = "\n"
            + "        SELECT * FROM sessions\n"
            + "        WHERE datetime(sessions.endTime) > datetime(?)\n"
            + "        ORDER BY datetime(startTime) DESC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // now is converted when this method is called, so subscribing later does not move the cut-off.
    final String _tmp = DateTypeConverter.INSTANCE.fromOffsetDateTime(now);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // Each invalidation of sessions triggers another call of the callable below. RxJava cannot
    // emit null, but this callable always returns a list, possibly empty.
    return RxRoom.createObservable(__db, false, new String[] {"sessions"}, new Callable<List<Session>>() {
      @Override
      public List<Session> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCard = CursorUtil.getColumnIndexOrThrow(_cursor, "card");
          final int _cursorIndexOfWallet = CursorUtil.getColumnIndexOrThrow(_cursor, "wallet");
          final int _cursorIndexOfThirdParty = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdParty");
          final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPurchasedEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedEndTime");
          final int _cursorIndexOfSpace = CursorUtil.getColumnIndexOrThrow(_cursor, "space");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfTransactions = CursorUtil.getColumnIndexOrThrow(_cursor, "transactions");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "zone");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle");
          // An empty result still produces an emission of an empty list rather than no emission.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Card _tmpCard;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCard)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfCard);
            }
            _tmpCard = SessionTypeConverter.INSTANCE.cardFromJson(_tmp_1);
            final Wallet _tmpWallet;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfWallet)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfWallet);
            }
            _tmpWallet = SessionTypeConverter.INSTANCE.walletFromJson(_tmp_2);
            final String _tmpThirdParty;
            if (_cursor.isNull(_cursorIndexOfThirdParty)) {
              _tmpThirdParty = null;
            } else {
              _tmpThirdParty = _cursor.getString(_cursorIndexOfThirdParty);
            }
            final String _tmpCurrency;
            if (_cursor.isNull(_cursorIndexOfCurrency)) {
              _tmpCurrency = null;
            } else {
              _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            }
            final OffsetDateTime _tmpEndTime;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfEndTime)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfEndTime);
            }
            _tmpEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_3);
            final ArrayList<LineItem> _tmpFees;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfFees)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfFees);
            }
            _tmpFees = LineItemArrayListTypeConverter.INSTANCE.fromString(_tmp_4);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfSessionId);
            final OffsetDateTime _tmpPurchasedEndTime;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfPurchasedEndTime)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfPurchasedEndTime);
            }
            _tmpPurchasedEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_5);
            final Space _tmpSpace;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfSpace)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfSpace);
            }
            _tmpSpace = SessionTypeConverter.INSTANCE.spaceFromJson(_tmp_6);
            final OffsetDateTime _tmpStartTime;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfStartTime)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfStartTime);
            }
            _tmpStartTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_7);
            final float _tmpTotal;
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfTransactions)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfTransactions);
            }
            _tmpTransactions = TransactionArrayListTypeConverter.INSTANCE.fromString(_tmp_8);
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfZone)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfZone);
            }
            _tmpZone = SessionTypeConverter.INSTANCE.zoneFromJson(_tmp_9);
            final Vehicle _tmpVehicle;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfVehicle)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfVehicle);
            }
            _tmpVehicle = SessionTypeConverter.INSTANCE.vehicleFromJson(_tmp_10);
            final Session _item = new Session(_tmpCard,_tmpWallet,_tmpThirdParty,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpPurchasedEndTime,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Same release-on-collection rule as the LiveData version: the query must outlive every
      // emission of the Observable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns sessions whose endTime is before the database's current time, newest start first.
   * Unlike in getActiveSessions, SQLite takes the cut-off at each run. Runs happen only when
   * sessions changes, though, so a session that ends while the table is untouched moves into this
   * list only after the next write.
   */
  @Override
  public LiveData<List<Session>> getExpiredSessions() {
    // 'now' in datetime() is the current UTC time when the query executes, to the second. With the
    // strict < here and the strict > in the active query, a session ending in exactly the compared
    // second is in neither list.
    final String _sql = "\n"
            + "        SELECT * FROM sessions\n"
            + "        WHERE datetime(sessions.endTime) < datetime('now')\n"
            + "        ORDER BY datetime(startTime) DESC\n"
            + "        ";
    // No placeholders, so zero argument slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Wired like the active query: the callable re-runs on each invalidation of sessions while
    // observed.
    return __db.getInvalidationTracker().createLiveData(new String[] {"sessions"}, false, new Callable<List<Session>>() {
      @Override
      public List<Session> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCard = CursorUtil.getColumnIndexOrThrow(_cursor, "card");
          final int _cursorIndexOfWallet = CursorUtil.getColumnIndexOrThrow(_cursor, "wallet");
          final int _cursorIndexOfThirdParty = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdParty");
          final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPurchasedEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedEndTime");
          final int _cursorIndexOfSpace = CursorUtil.getColumnIndexOrThrow(_cursor, "space");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfTransactions = CursorUtil.getColumnIndexOrThrow(_cursor, "transactions");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "zone");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle");
          // A missing or unparseable endTime makes datetime() return NULL, so such rows never
          // appear here or in the active list, only in getSessions.
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Card _tmpCard;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfCard)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfCard);
            }
            _tmpCard = SessionTypeConverter.INSTANCE.cardFromJson(_tmp);
            final Wallet _tmpWallet;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfWallet)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfWallet);
            }
            _tmpWallet = SessionTypeConverter.INSTANCE.walletFromJson(_tmp_1);
            final String _tmpThirdParty;
            if (_cursor.isNull(_cursorIndexOfThirdParty)) {
              _tmpThirdParty = null;
            } else {
              _tmpThirdParty = _cursor.getString(_cursorIndexOfThirdParty);
            }
            final String _tmpCurrency;
            if (_cursor.isNull(_cursorIndexOfCurrency)) {
              _tmpCurrency = null;
            } else {
              _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            }
            final OffsetDateTime _tmpEndTime;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfEndTime)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfEndTime);
            }
            _tmpEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_2);
            final ArrayList<LineItem> _tmpFees;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfFees)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfFees);
            }
            _tmpFees = LineItemArrayListTypeConverter.INSTANCE.fromString(_tmp_3);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfSessionId);
            final OffsetDateTime _tmpPurchasedEndTime;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfPurchasedEndTime)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfPurchasedEndTime);
            }
            _tmpPurchasedEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_4);
            final Space _tmpSpace;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfSpace)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfSpace);
            }
            _tmpSpace = SessionTypeConverter.INSTANCE.spaceFromJson(_tmp_5);
            final OffsetDateTime _tmpStartTime;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfStartTime)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfStartTime);
            }
            _tmpStartTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_6);
            final float _tmpTotal;
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfTransactions)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfTransactions);
            }
            _tmpTransactions = TransactionArrayListTypeConverter.INSTANCE.fromString(_tmp_7);
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfZone)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfZone);
            }
            _tmpZone = SessionTypeConverter.INSTANCE.zoneFromJson(_tmp_8);
            final Vehicle _tmpVehicle;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfVehicle)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfVehicle);
            }
            _tmpVehicle = SessionTypeConverter.INSTANCE.vehicleFromJson(_tmp_9);
            final Session _item = new Session(_tmpCard,_tmpWallet,_tmpThirdParty,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpPurchasedEndTime,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * LiveData of the single row with sessionId. It emits null when no such row exists, including
   * after the row is deleted.
   */
  @Override
  public LiveData<Session> getSession(final long sessionId) {
    final String _sql = "SELECT * FROM sessions WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // sessionId is bound once, so the LiveData tracks that id for its whole life.
    _statement.bindLong(_argIndex, sessionId);
    // Watches the whole sessions table, so a write to any other row also re-runs this query and
    // re-emits the same session.
    return __db.getInvalidationTracker().createLiveData(new String[] {"sessions"}, false, new Callable<Session>() {
      @Override
      public Session call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCard = CursorUtil.getColumnIndexOrThrow(_cursor, "card");
          final int _cursorIndexOfWallet = CursorUtil.getColumnIndexOrThrow(_cursor, "wallet");
          final int _cursorIndexOfThirdParty = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdParty");
          final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPurchasedEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedEndTime");
          final int _cursorIndexOfSpace = CursorUtil.getColumnIndexOrThrow(_cursor, "space");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfTransactions = CursorUtil.getColumnIndexOrThrow(_cursor, "transactions");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "zone");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle");
          final Session _result;
          // moveToFirst is false on an empty result, which selects the null branch; only the first
          // row is ever mapped.
          if(_cursor.moveToFirst()) {
            final Card _tmpCard;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfCard)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfCard);
            }
            _tmpCard = SessionTypeConverter.INSTANCE.cardFromJson(_tmp);
            final Wallet _tmpWallet;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfWallet)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfWallet);
            }
            _tmpWallet = SessionTypeConverter.INSTANCE.walletFromJson(_tmp_1);
            final String _tmpThirdParty;
            if (_cursor.isNull(_cursorIndexOfThirdParty)) {
              _tmpThirdParty = null;
            } else {
              _tmpThirdParty = _cursor.getString(_cursorIndexOfThirdParty);
            }
            final String _tmpCurrency;
            if (_cursor.isNull(_cursorIndexOfCurrency)) {
              _tmpCurrency = null;
            } else {
              _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            }
            final OffsetDateTime _tmpEndTime;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfEndTime)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfEndTime);
            }
            _tmpEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_2);
            final ArrayList<LineItem> _tmpFees;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfFees)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfFees);
            }
            _tmpFees = LineItemArrayListTypeConverter.INSTANCE.fromString(_tmp_3);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfSessionId);
            final OffsetDateTime _tmpPurchasedEndTime;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfPurchasedEndTime)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfPurchasedEndTime);
            }
            _tmpPurchasedEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_4);
            final Space _tmpSpace;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfSpace)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfSpace);
            }
            _tmpSpace = SessionTypeConverter.INSTANCE.spaceFromJson(_tmp_5);
            final OffsetDateTime _tmpStartTime;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfStartTime)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfStartTime);
            }
            _tmpStartTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_6);
            final float _tmpTotal;
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfTransactions)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfTransactions);
            }
            _tmpTransactions = TransactionArrayListTypeConverter.INSTANCE.fromString(_tmp_7);
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfZone)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfZone);
            }
            _tmpZone = SessionTypeConverter.INSTANCE.zoneFromJson(_tmp_8);
            final Vehicle _tmpVehicle;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfVehicle)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfVehicle);
            }
            _tmpVehicle = SessionTypeConverter.INSTANCE.vehicleFromJson(_tmp_9);
            _result = new Session(_tmpCard,_tmpWallet,_tmpThirdParty,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpPurchasedEndTime,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
          } else {
            // Null reaches LiveData observers as a real value, so they must handle a missing
            // session.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Every stored session, newest start first, with no time filter.
   */
  @Override
  public LiveData<List<Session>> getSessions() {
    // A startTime that datetime() cannot parse gives NULL as the sort key. SQLite treats NULL as
    // smallest, so in DESC order such rows come last.
    final String _sql = "\n"
            + "        SELECT * FROM sessions\n"
            + "        ORDER BY datetime(startTime) DESC\n"
            + "        ";
    // No arguments; the same query object serves every re-run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"sessions"}, false, new Callable<List<Session>>() {
      @Override
      public List<Session> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCard = CursorUtil.getColumnIndexOrThrow(_cursor, "card");
          final int _cursorIndexOfWallet = CursorUtil.getColumnIndexOrThrow(_cursor, "wallet");
          final int _cursorIndexOfThirdParty = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdParty");
          final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
          final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPurchasedEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchasedEndTime");
          final int _cursorIndexOfSpace = CursorUtil.getColumnIndexOrThrow(_cursor, "space");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfTransactions = CursorUtil.getColumnIndexOrThrow(_cursor, "transactions");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfZone = CursorUtil.getColumnIndexOrThrow(_cursor, "zone");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle");
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Card _tmpCard;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfCard)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfCard);
            }
            _tmpCard = SessionTypeConverter.INSTANCE.cardFromJson(_tmp);
            final Wallet _tmpWallet;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfWallet)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfWallet);
            }
            _tmpWallet = SessionTypeConverter.INSTANCE.walletFromJson(_tmp_1);
            final String _tmpThirdParty;
            if (_cursor.isNull(_cursorIndexOfThirdParty)) {
              _tmpThirdParty = null;
            } else {
              _tmpThirdParty = _cursor.getString(_cursorIndexOfThirdParty);
            }
            final String _tmpCurrency;
            if (_cursor.isNull(_cursorIndexOfCurrency)) {
              _tmpCurrency = null;
            } else {
              _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
            }
            final OffsetDateTime _tmpEndTime;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfEndTime)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfEndTime);
            }
            _tmpEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_2);
            final ArrayList<LineItem> _tmpFees;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfFees)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfFees);
            }
            _tmpFees = LineItemArrayListTypeConverter.INSTANCE.fromString(_tmp_3);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfSessionId);
            final OffsetDateTime _tmpPurchasedEndTime;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfPurchasedEndTime)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfPurchasedEndTime);
            }
            _tmpPurchasedEndTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_4);
            final Space _tmpSpace;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfSpace)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfSpace);
            }
            _tmpSpace = SessionTypeConverter.INSTANCE.spaceFromJson(_tmp_5);
            final OffsetDateTime _tmpStartTime;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfStartTime)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfStartTime);
            }
            _tmpStartTime = DateTypeConverter.INSTANCE.toOffsetDateTime(_tmp_6);
            final float _tmpTotal;
            _tmpTotal = _cursor.getFloat(_cursorIndexOfTotal);
            final ArrayList<Transaction> _tmpTransactions;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfTransactions)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfTransactions);
            }
            _tmpTransactions = TransactionArrayListTypeConverter.INSTANCE.fromString(_tmp_7);
            final long _tmpUser_id;
            _tmpUser_id = _cursor.getLong(_cursorIndexOfUserId);
            final Zone _tmpZone;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfZone)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfZone);
            }
            _tmpZone = SessionTypeConverter.INSTANCE.zoneFromJson(_tmp_8);
            final Vehicle _tmpVehicle;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfVehicle)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfVehicle);
            }
            _tmpVehicle = SessionTypeConverter.INSTANCE.vehicleFromJson(_tmp_9);
            final Session _item = new Session(_tmpCard,_tmpWallet,_tmpThirdParty,_tmpCurrency,_tmpEndTime,_tmpFees,_tmpId,_tmpPurchasedEndTime,_tmpSpace,_tmpStartTime,_tmpTotal,_tmpTransactions,_tmpUser_id,_tmpZone,_tmpVehicle);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Writes the session with INSERT OR REPLACE and drops the row id; use insert when the id of the
   * stored row is needed.
   */
  @Override
  public void save(final Session session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the compiled INSERT OR REPLACE with this session's fifteen values; a conflicting row
      // is replaced.
      __insertionAdapterOfSession.insert(session);
      __db.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful has not run, endTransaction rolls back, so a failed insert
      // leaves the table as it was.
      __db.endTransaction();
    }
  }

  /**
   * Removes the row whose id equals session.getId(); no matching row means no change and no error.
   */
  @Override
  public void delete(final Session session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, which is ignored here.
      __deletionAdapterOfSession.handle(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites the row with the same id. Unlike save, it inserts nothing if no such row exists.
   */
  @Override
  public void update(final Session session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A constraint failure throws from handle, which skips setTransactionSuccessful, so the
      // update is rolled back.
      __updateAdapterOfSession.handle(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same INSERT OR REPLACE as save, but returns the SQLite rowid of the written row.
   */
  @Override
  public long insert(final Session session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The value comes from the statement's executeInsert, which yields the rowid of the row just
      // written.
      long _result = __insertionAdapterOfSession.insertAndReturnId(session);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts several sessions in one transaction and returns their rowids in argument order; if any
   * insert throws, none of them are kept.
   */
  @Override
  public Long[] insert(final Session... sessions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns a boxed Long[] to match the declared return type; an empty varargs call inserts
      // nothing.
      Long[] _result = __insertionAdapterOfSession.insertAndReturnIdsArrayBox(sessions);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
