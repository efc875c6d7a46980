/*
 * Backs PerspectiveAppDatabase with schema version 3 and four tables. It creates or drops the
 * tables, checks on open that each table on disk has the expected columns, and hands out one
 * lazily created DAO per table. Room calls createOpenHelper and createInvalidationTracker while
 * the database is built. The open helper's delegate then drives table creation, the migration
 * hooks and validation, and onOpen stores the opened database and starts invalidation tracking.
 * clearAllTables empties all four tables in one transaction, then checkpoints and vacuums the
 * file.
 */
package com.tcs.perspectives.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PerspectiveAppDatabase_Impl extends PerspectiveAppDatabase {
  /**
   * volatile so that the unlocked first check in each accessor sees a fully published DAO. Each
   * field is set at most once, under the lock on this database.
   */
  private volatile AemDetailsDao _aemDetailsDao;

  private volatile ArticleAnalyticsDao _articleAnalyticsDao;

  private volatile AppActionDao _appActionDao;

  private volatile NpsDataDao _npsDataDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the four tables whose changes Room tracks, with no shadow tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "nps_data","aem_details","article_analytics","app_action_entity");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 3 is the schema version. When a stored version differs and no migration applies,
    // PerspectiveDatabaseProvider's destructive fallback drops and recreates the tables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The rowId columns are INTEGER PRIMARY KEY AUTOINCREMENT, which the DAOs' nullif(?, 0)
        // inserts depend on. aem_details instead keys on its TEXT articleId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nps_data` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `notNowCount` INTEGER NOT NULL DEFAULT 0, `isTimeSpent` INTEGER NOT NULL DEFAULT false, `visitScreenName` TEXT, `screenVisitedStatus` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `aem_details` (`articleId` TEXT NOT NULL, `updatedTime` TEXT, `aemResponse` TEXT, PRIMARY KEY(`articleId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `article_analytics` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `articleId` TEXT, `articleVisitDuration` TEXT, `articleTimeStamp` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_action_entity` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appActionName` TEXT, `timeStamp` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in room_master_table so that later opens can compare it
        // with the hash passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b6746b5505176ab460e45d38a9872909')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the four entity tables, so room_master_table stays. After the drops, the
        // callbacks learn of the data loss through onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `nps_data`");
        _db.execSQL("DROP TABLE IF EXISTS `aem_details`");
        _db.execSQL("DROP TABLE IF EXISTS `article_analytics`");
        _db.execSQL("DROP TABLE IF EXISTS `app_action_entity`");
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

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored first, so the invalidation tracker and the registered callbacks work against an
        // open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migrations run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each expected table is rebuilt from column specs (name, type, not-null, primary-key
        // position, default) and compared with TableInfo.read of the table on disk. The first
        // mismatch returns a failure that carries both descriptions, and only a full match of all
        // four tables returns success.
        final HashMap<String, TableInfo.Column> _columnsNpsData = new HashMap<String, TableInfo.Column>(5);
        // rowId is INTEGER, not null, first primary-key column and has no default. notNowCount,
        // below, is not null with the default '0'.
        _columnsNpsData.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, 1));
        _columnsNpsData.put("notNowCount", new TableInfo.Column("notNowCount", "INTEGER", true, 0, "0", 1));
        _columnsNpsData.put("isTimeSpent", new TableInfo.Column("isTimeSpent", "INTEGER", true, 0, "false", 1));
        _columnsNpsData.put("visitScreenName", new TableInfo.Column("visitScreenName", "TEXT", false, 0, null, 1));
        _columnsNpsData.put("screenVisitedStatus", new TableInfo.Column("screenVisitedStatus", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNpsData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNpsData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNpsData = new TableInfo("nps_data", _columnsNpsData, _foreignKeysNpsData, _indicesNpsData);
        final TableInfo _existingNpsData = TableInfo.read(_db, "nps_data");
        if (!_infoNpsData.equals(_existingNpsData)) {
          return new RoomOpenHelper.ValidationResult(false, "nps_data(com.tcs.perspectives.room.NpsDataEntity).\n"
                  + " Expected:\n" + _infoNpsData + "\n"
                  + " Found:\n" + _existingNpsData);
        }
        final HashMap<String, TableInfo.Column> _columnsAemDetails = new HashMap<String, TableInfo.Column>(3);
        _columnsAemDetails.put("articleId", new TableInfo.Column("articleId", "TEXT", true, 1, null, 1));
        _columnsAemDetails.put("updatedTime", new TableInfo.Column("updatedTime", "TEXT", false, 0, null, 1));
        _columnsAemDetails.put("aemResponse", new TableInfo.Column("aemResponse", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAemDetails = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAemDetails = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAemDetails = new TableInfo("aem_details", _columnsAemDetails, _foreignKeysAemDetails, _indicesAemDetails);
        final TableInfo _existingAemDetails = TableInfo.read(_db, "aem_details");
        if (!_infoAemDetails.equals(_existingAemDetails)) {
          return new RoomOpenHelper.ValidationResult(false, "aem_details(com.tcs.perspectives.room.AEMArticleDetailsEntity).\n"
                  + " Expected:\n" + _infoAemDetails + "\n"
                  + " Found:\n" + _existingAemDetails);
        }
        final HashMap<String, TableInfo.Column> _columnsArticleAnalytics = new HashMap<String, TableInfo.Column>(4);
        _columnsArticleAnalytics.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, 1));
        _columnsArticleAnalytics.put("articleId", new TableInfo.Column("articleId", "TEXT", false, 0, null, 1));
        _columnsArticleAnalytics.put("articleVisitDuration", new TableInfo.Column("articleVisitDuration", "TEXT", false, 0, null, 1));
        _columnsArticleAnalytics.put("articleTimeStamp", new TableInfo.Column("articleTimeStamp", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysArticleAnalytics = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesArticleAnalytics = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoArticleAnalytics = new TableInfo("article_analytics", _columnsArticleAnalytics, _foreignKeysArticleAnalytics, _indicesArticleAnalytics);
        final TableInfo _existingArticleAnalytics = TableInfo.read(_db, "article_analytics");
        if (!_infoArticleAnalytics.equals(_existingArticleAnalytics)) {
          return new RoomOpenHelper.ValidationResult(false, "article_analytics(com.tcs.perspectives.room.AssetActionAnalyticsEntity).\n"
                  + " Expected:\n" + _infoArticleAnalytics + "\n"
                  + " Found:\n" + _existingArticleAnalytics);
        }
        final HashMap<String, TableInfo.Column> _columnsAppActionEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsAppActionEntity.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, 1));
        _columnsAppActionEntity.put("appActionName", new TableInfo.Column("appActionName", "TEXT", false, 0, null, 1));
        _columnsAppActionEntity.put("timeStamp", new TableInfo.Column("timeStamp", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppActionEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppActionEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppActionEntity = new TableInfo("app_action_entity", _columnsAppActionEntity, _foreignKeysAppActionEntity, _indicesAppActionEntity);
        final TableInfo _existingAppActionEntity = TableInfo.read(_db, "app_action_entity");
        if (!_infoAppActionEntity.equals(_existingAppActionEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "app_action_entity(com.tcs.perspectives.room.AppActionAnalyticsEntity).\n"
                  + " Expected:\n" + _infoAppActionEntity + "\n"
                  + " Found:\n" + _existingAppActionEntity);
        }
        // Reached only when all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b6746b5505176ab460e45d38a9872909", "26abf1d37d2af505735656fb98b92dad");
    // Builds the SQLite open helper from the configuration's context and name, with the Room
    // callback above, using the factory chosen in the configuration.
    final SupportSQLiteOpenHelper.Configuration.Builder _builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _builder.name(configuration.name);
    _builder.callback(_openCallback);
    return configuration.sqliteOpenHelperFactory.create(_builder.build());
  }

  @Override
  public void clearAllTables() {
    // Room's main-thread guard.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `nps_data`");
      _db.execSQL("DELETE FROM `aem_details`");
      _db.execSQL("DELETE FROM `article_analytics`");
      _db.execSQL("DELETE FROM `app_action_entity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint writes the log back into the main file. VACUUM then shrinks the
      // file, but SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AemDetailsDao aemDetailsDao() {
    // Double-checked locking: once the DAO exists, the fast path skips the lock, and the second
    // check inside the lock stops two threads from each creating one.
    if (_aemDetailsDao != null) {
      return _aemDetailsDao;
    } else {
      synchronized(this) {
        if(_aemDetailsDao == null) {
          _aemDetailsDao = new AemDetailsDao_Impl(this);
        }
        return _aemDetailsDao;
      }
    }
  }

  @Override
  public AppActionDao appActionDao() {
    if (_appActionDao != null) {
      return _appActionDao;
    } else {
      synchronized(this) {
        if(_appActionDao == null) {
          _appActionDao = new AppActionDao_Impl(this);
        }
        return _appActionDao;
      }
    }
  }

  @Override
  public ArticleAnalyticsDao articleAnalyticsDao() {
    if (_articleAnalyticsDao != null) {
      return _articleAnalyticsDao;
    } else {
      synchronized(this) {
        if(_articleAnalyticsDao == null) {
          _articleAnalyticsDao = new ArticleAnalyticsDao_Impl(this);
        }
        return _articleAnalyticsDao;
      }
    }
  }

  @Override
  public NpsDataDao npsDataDao() {
    if (_npsDataDao != null) {
      return _npsDataDao;
    } else {
      synchronized(this) {
        if(_npsDataDao == null) {
          _npsDataDao = new NpsDaoImpl(this);
        }
        return _npsDataDao;
      }
    }
  }
}
