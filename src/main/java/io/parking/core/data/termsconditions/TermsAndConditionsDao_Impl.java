/*
 * Backs TermsAndConditionsDao with SQLite through Room, sharing the database handle given to the
 * constructor. insert writes documents with one prepared INSERT OR REPLACE inside a single
 * transaction, and getDocuments returns a LiveData that reruns its query whenever the
 * terms_and_conditions table changes. Rows map to TermsAndConditions by column name, so the
 * table's column order does not matter.
 */
package io.parking.core.data.termsconditions;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class TermsAndConditionsDao_Impl extends TermsAndConditionsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TermsAndConditions> __insertionAdapterOfTermsAndConditions;

  public TermsAndConditionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Built once and reused by every insert; the nine placeholders follow the column list in
    // createQuery, and the binds below must keep that order.
    this.__insertionAdapterOfTermsAndConditions = new EntityInsertionAdapter<TermsAndConditions>(__db) {
      @Override
      public String createQuery() {
        // On a key conflict the stored row is replaced instead of the insert failing.
        return "INSERT OR REPLACE INTO `terms_and_conditions` (`environment`,`source`,`type`,`id`,`major`,`minor`,`content`,`title`,`updated`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TermsAndConditions value) {
        bindString(stmt, 1, value.getEnvironment());
        bindString(stmt, 2, value.getSource());
        bindString(stmt, 3, value.getType());
        bindString(stmt, 4, value.getId());
        stmt.bindLong(5, value.getMajor());
        stmt.bindLong(6, value.getMinor());
        bindString(stmt, 7, value.getContent());
        bindString(stmt, 8, value.getTitle());
        stmt.bindLong(9, value.getUpdated());
      }
    };
  }

  /**
   * Writes SQL NULL for a null string and the text otherwise.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }

  @Override
  public void insert(final TermsAndConditions... documents) {
    __db.assertNotSuspendingTransaction();
    // All documents go in one transaction: if any row throws, endTransaction runs without
    // setTransactionSuccessful and none of them are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTermsAndConditions.insert(documents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<TermsAndConditions>> getDocuments(final long validTime) {
    // The statement is kept by the callable and released only in finalize, because the query
    // reruns for as long as the LiveData lives.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM terms_and_conditions WHERE ? < updated ORDER BY major DESC, minor DESC", 1);
    // Example: validTime 1000 keeps a row with updated 1001 and drops one with updated 1000, since
    // the comparison is strict.
    _statement.bindLong(1, validTime);
    return __db.getInvalidationTracker().createLiveData(new String[] {"terms_and_conditions"}, false, new Callable<List<TermsAndConditions>>() {
      @Override
      public List<TermsAndConditions> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "environment");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
          final int _cursorIndexOfMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "minor");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          // An empty result gives an empty list, never null.
          final List<TermsAndConditions> _result = new ArrayList<TermsAndConditions>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Only content is checked for NULL; the other columns are read as they are.
            final TermsAndConditions _item = new TermsAndConditions(
                _cursor.getString(_cursorIndexOfEnvironment),
                _cursor.getString(_cursorIndexOfSource),
                _cursor.getString(_cursorIndexOfType),
                _cursor.getString(_cursorIndexOfId),
                _cursor.getLong(_cursorIndexOfMajor),
                _cursor.getLong(_cursorIndexOfMinor),
                _cursor.isNull(_cursorIndexOfContent) ? null : _cursor.getString(_cursorIndexOfContent),
                _cursor.getString(_cursorIndexOfTitle),
                _cursor.getLong(_cursorIndexOfUpdated));
            _result.add(_item);
          }
          return _result;
        } finally {
          // Runs even when a column lookup throws for a missing column.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
