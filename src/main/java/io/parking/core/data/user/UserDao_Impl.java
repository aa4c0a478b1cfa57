/*
 * Stores the signed-in user in the user table as two columns, the id and the whole User as JSON
 * written with one Gson instance. readUser turns that JSON back into a User and readId takes the
 * first column; load and getUserIdLiveData rerun on every change to the table, while getUser and
 * getUserId read once. save runs delete then insert inside one outer transaction, so the
 * replacement commits as a single step.
 */
package io.parking.core.data.user;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;

import io.parking.core.data.api.GsonFactory;
import io.reactivex.Single;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The user row keeps the id beside the whole user as JSON.
 */
public final class UserDao_Impl extends UserDao {
  private final RoomDatabase __db;

  /**
   * The same Gson writes and reads the user column, so field names match on both sides.
   */
  private final Gson __gson = GsonFactory.INSTANCE.create();

  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `user` (`id`,`user`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // A user with no id is stored under id 0.
        stmt.bindLong(1, value.getId() == null ? 0L : value.getId());
        // Every field of User, settings included, goes into this one JSON text; the id column only
        // copies the id.
        stmt.bindString(2, __gson.toJson(value));
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM user";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }

  @Override
  public void insert(final User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void save(final User user) {
    // Wraps the nested transactions of delete and insert; if insert throws,
    // setTransactionSuccessful is skipped and the delete rolls back, keeping the old user.
    __db.beginTransaction();
    try {
      super.save(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public User getUser() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user LIMIT 1", 0);
    __db.assertNotSuspendingTransaction();
    try {
      // Reads once on the calling thread and gives null when no row is stored.
      return readUser(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public LiveData<User> load() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user LIMIT 1", 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"user"}, false, new Callable<User>() {
      @Override
      public User call() throws Exception {
        return readUser(_statement);
      }

      @Override
      protected void finalize() {
        // Release waits for finalize because the LiveData reruns the query while observed.
        _statement.release();
      }
    });
  }

  @Override
  public Single<Long> getUserId() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM user LIMIT 1", 0);
    return RxRoom.createSingle(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Long _result = readId(_statement);
        // An empty table gives null here, and the Single then fails instead of emitting.
        if (_result == null) {
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        }
        return _result;
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Long> getUserIdLiveData() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM user LIMIT 1", 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"user"}, false, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // Unlike getUserId, an empty table yields null rather than an error.
        return readId(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private User readUser(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      // Only the first row is read; a missing row or NULL column gives null instead of throwing.
      if (_cursor.moveToFirst() && !_cursor.isNull(_cursorIndexOfUser)) {
        return __gson.fromJson(_cursor.getString(_cursorIndexOfUser), User.class);
      }
      return null;
    } finally {
      _cursor.close();
    }
  }

  private Long readId(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column 0 is the id, the only column the query selects.
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        return _cursor.getLong(0);
      }
      return null;
    } finally {
      _cursor.close();
    }
  }
}
