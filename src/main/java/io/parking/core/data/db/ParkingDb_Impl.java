/*
 * ParkingDb is implemented on RoomOpenHelper. createOpenHelper tells Room how to create, drop and
 * open schema version 1 of four tables. createInvalidationTracker names the same tables so
 * observing queries learn of writes, and each DAO getter hands out a single shared instance. The
 * names sessions, zone, user and terms_and_conditions appear in createAllTables, dropAllTables,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means changing all
 * four. The converter map and the empty auto-migration collections complete what RoomDatabase asks
 * of a subclass.
 */
package io.parking.core.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.parking.core.data.session.SessionDao;
import io.parking.core.data.session.SessionDao_Impl;
import io.parking.core.data.termsconditions.TermsAndConditionsDao;
import io.parking.core.data.termsconditions.TermsAndConditionsDao_Impl;
import io.parking.core.data.user.UserDao;
import io.parking.core.data.user.UserDao_Impl;
import io.parking.core.data.zone.ZoneDao;
import io.parking.core.data.zone.ZoneDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens the database and creates its tables on first use. Each DAO is created once, on first
 * request, and shared.
 */
public final class ParkingDb_Impl extends ParkingDb {
  /**
   * Volatile so that, once another thread publishes the DAO, the unlocked check in sessionDao sees
   * it fully built; the other three fields work the same way.
   */
  private volatile SessionDao _sessionDao;

  private volatile ZoneDao _zoneDao;

  private volatile UserDao _userDao;

  private volatile TermsAndConditionsDao _termsAndConditionsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 1 is the schema version RoomOpenHelper compares with the file's stored version to decide on
    // migration. The two strings after the delegate are the identity and legacy hashes it stores
    // on creation and compares on later opens, and a file recording a different hash fails to
    // open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS leaves an existing table and its rows alone; in sessions only id, total
        // and user_id are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`card` TEXT, `wallet` TEXT, `thirdParty` TEXT, `currency` TEXT, `endTime` TEXT, `fees` TEXT, `id` INTEGER NOT NULL, `purchasedEndTime` TEXT, `space` TEXT, `startTime` TEXT, `total` REAL NOT NULL, `transactions` TEXT, `user_id` INTEGER NOT NULL, `zone` TEXT, `vehicle` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `zone` (`id` INTEGER NOT NULL, `number` TEXT, `nearby` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `zone` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER NOT NULL, `user` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `terms_and_conditions` (`environment` TEXT, `source` TEXT, `type` TEXT, `id` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `content` TEXT, `title` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Called when Room discards the schema, e.g. in a destructive migration; it drops exactly
        // the tables createAllTables makes.
        _db.execSQL("DROP TABLE IF EXISTS `sessions`");
        _db.execSQL("DROP TABLE IF EXISTS `zone`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `terms_and_conditions`");
      }

      // Nothing is seeded after the tables are created.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Records the open connection for RoomDatabase and sets the invalidation tracker up on it;
        // without this, writes to the four tables would not reach observers.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Reports the schema as valid with no message, so opening continues without comparing
        // columns.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "parking-db-v1", "parking-db-v1");
    // configuration.name is the file name given to the builder; a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the builder, by default the framework one, does the actual opening.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only writes to these named tables notify observing queries.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions", "zone", "user", "terms_and_conditions");
  }

  /**
   * Empties every table, e.g. on logout. Must not run on the main thread.
   */
  @Override
  public void clearAllTables() {
    // false says no table has foreign keys, so no constraint handling is needed while deleting.
    super.performClear(false, "sessions", "zone", "user", "terms_and_conditions");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Room uses this map to match converter instances supplied to the builder with the DAOs that
    // need them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SessionDao.class, SessionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ZoneDao.class, ZoneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TermsAndConditionsDao.class, TermsAndConditionsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migrations, so this and getAutoMigrations return empty collections.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public SessionDao sessionDao() {
    // Double-checked locking: the fast path reads without the lock, and the second null check
    // inside it stops two racing threads from both creating a DAO.
    if (_sessionDao != null) {
      return _sessionDao;
    } else {
      synchronized(this) {
        if(_sessionDao == null) {
          _sessionDao = new SessionDao_Impl(this);
        }
        return _sessionDao;
      }
    }
  }

  @Override
  public ZoneDao zoneDao() {
    // Same lazy single-instance pattern as sessionDao.
    if (_zoneDao != null) {
      return _zoneDao;
    } else {
      synchronized(this) {
        if(_zoneDao == null) {
          _zoneDao = new ZoneDao_Impl(this);
        }
        return _zoneDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    // Same lazy single-instance pattern as sessionDao.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public TermsAndConditionsDao termsAndConditionsDao() {
    // Same lazy single-instance pattern as sessionDao.
    if (_termsAndConditionsDao != null) {
      return _termsAndConditionsDao;
    } else {
      synchronized(this) {
        if(_termsAndConditionsDao == null) {
          _termsAndConditionsDao = new TermsAndConditionsDao_Impl(this);
        }
        return _termsAndConditionsDao;
      }
    }
  }
}
