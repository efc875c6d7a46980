/*
 * Implements Room data access for the nps_data table with hand-written SQL. Each write acquires a
 * precompiled shared statement, binds its arguments, runs it in a transaction and releases the
 * statement. Each read acquires a pooled query, reads only the first row of the cursor, then
 * closes the cursor and releases the query. Several updates have no WHERE clause, so they change
 * every row in the table.
 */
package com.tcs.perspectives.room;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class NpsDaoImpl implements NpsDataDao {
  /**
   * Single database used by every statement and query; each method opens and closes its own
   * transaction or cursor on it.
   */
  private final RoomDatabase database;

  /**
   * A SharedSQLiteStatement compiles its SQL once and hands out the same statement when it is
   * free, so every acquire must be matched by a release in a finally block.
   */
  private final SharedSQLiteStatement insertDefaultScreens;

  private final SharedSQLiteStatement incrementNotNowCount;

  private final SharedSQLiteStatement insertTimeSpent;

  private final SharedSQLiteStatement updateTimeSpent;

  private final SharedSQLiteStatement deleteAll;

  private final SharedSQLiteStatement insertVisitStatus;

  private final SharedSQLiteStatement updateVisitedStatus;

  public NpsDaoImpl(RoomDatabase db) {
    this.database = db;
    new androidx.room.EntityDeletionOrUpdateAdapter<Object>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `nps_data` WHERE `rowId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Object value) {
      }
    };
    this.insertDefaultScreens = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Adds four rows, one per screen name, each with the other columns at their defaults.
        // insertDefaultScreens runs this, so it adds rows and deletes nothing.
        return "INSERT INTO nps_data(visitScreenName) VALUES('For You'),('Most Popular'),('Reading List'),('My preferences')";
      }
    };
    this.incrementNotNowCount = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so each row's notNowCount rises by one; a row at 2 becomes 3.
        return "UPDATE nps_data SET notNowCount = notNowCount+1 ";
      }
    };
    this.insertTimeSpent = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Inserts a new row with only isTimeSpent set, so the other columns take their defaults.
        return "INSERT INTO nps_data(isTimeSpent) VALUES(?)";
      }
    };
    this.updateTimeSpent = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so the bound 1 or 0 is written to every row.
        return "UPDATE nps_data SET isTimeSpent = ?";
      }
    };
    this.deleteAll = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        return "DELETE from nps_data";
      }
    };
    this.insertVisitStatus = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Inserts a new row on each call, so saving the same screen twice gives two rows rather
        // than updating one.
        return "INSERT INTO nps_data(visitScreenName,screenVisitedStatus) VALUES(?,?) ";
      }
    };
    this.updateVisitedStatus = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Only rows whose name equals the bound value change; a bound NULL matches no row, because
        // = NULL is never true in SQL.
        return "Update nps_data SET screenVisitedStatus = 'Y' where visitScreenName= ?";
      }
    };
  }

  @Override
  public void setTimeSpent(boolean timeSpent) {
    // Room's guard that throws if this blocking call runs inside a suspending transaction.
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = this.updateTimeSpent.acquire();
    // SQLite has no boolean type, so true is stored as 1 and false as 0; isTimeSpent reads any
    // nonzero value as true.
    long value = timeSpent ? 1L : 0L;
    statement.bindLong(1, value);
    // endTransaction commits only if setTransactionSuccessful was reached; if executeUpdateDelete
    // throws, the update is rolled back and the statement is still released.
    this.database.beginTransaction();

    try {
      statement.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateTimeSpent.release(statement);
    }

  }

  @Override
  public boolean isTimeSpent() {
    // Reads only the first row, so an empty table gives false, and a first row of 0 gives false
    // even if later rows hold 1.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT isTimeSpent from nps_data", 0);
    this.database.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(this.database, query, false, null);

    boolean result;
    // The labeled block lets the nonzero case break past the false assignment; both returns give
    // the same result.
    readFirstRow: {
      try {
        if (cursor.moveToFirst()) {
          int value = cursor.getInt(0);
          if (value != 0) {
            result = true;
            break readFirstRow;
          }
        }

        result = false;
      } finally {
        cursor.close();
        query.release();
      }

      return result;
    }

    return result;
  }

  @Override
  public int getRowCount() {
    // COUNT always yields one row, so the zero fallback is reached only if the cursor is empty.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(rowId) FROM nps_data", 0);
    this.database.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(this.database, query, false, null);

    int count;
    try {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
        return count;
      }

      count = 0;
    } finally {
      cursor.close();
      query.release();
    }

    return count;
  }

  @Override
  public void markScreenVisited(String screenName) {
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = this.updateVisitedStatus.acquire();
    // A null name binds SQL NULL, which makes the update match no row.
    if (screenName == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, screenName);
    }

    this.database.beginTransaction();

    try {
      statement.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateVisitedStatus.release(statement);
    }

  }

  @Override
  public void incrementNotNowCount() {
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = this.incrementNotNowCount.acquire();
    this.database.beginTransaction();

    try {
      statement.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.incrementNotNowCount.release(statement);
    }

  }

  @Override
  public void insertTimeSpent(boolean timeSpent) {
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = this.insertTimeSpent.acquire();
    long value = timeSpent ? 1L : 0L;
    statement.bindLong(1, value);
    this.database.beginTransaction();

    try {
      statement.executeInsert();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.insertTimeSpent.release(statement);
    }

  }

  @Override
  public void insertDefaultScreens() {
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = this.insertDefaultScreens.acquire();
    this.database.beginTransaction();

    try {
      // The single statement inserts four rows, so calling this twice leaves eight; the returned
      // row id is ignored.
      statement.executeInsert();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.insertDefaultScreens.release(statement);
    }

  }

  @Override
  public int getVisitCount() {
    // Counts only rows set to 'Y', for example by markScreenVisited; rows with NULL or any other
    // value are not counted.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(screenVisitedStatus) FROM nps_data WHERE screenVisitedStatus = 'Y'", 0);
    this.database.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(this.database, query, false, null);

    int count;
    try {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
        return count;
      }

      count = 0;
    } finally {
      cursor.close();
      query.release();
    }

    return count;
  }

  @Override
  public void saveScreenStatus(String screenName, String visitedStatus) {
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = this.insertVisitStatus.acquire();
    if (screenName == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, screenName);
    }

    if (visitedStatus == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, visitedStatus);
    }

    this.database.beginTransaction();

    try {
      statement.executeInsert();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.insertVisitStatus.release(statement);
    }

  }

  @Override
  public int getTotalCount() {
    // Returns the notNowCount of the first row, not a count of rows; an empty table gives 0.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT notNowCount FROM nps_data ", 0);
    this.database.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(this.database, query, false, null);

    int count;
    try {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
        return count;
      }

      count = 0;
    } finally {
      cursor.close();
      query.release();
    }

    return count;
  }

  @Override
  public void resetNpsData() {
    this.database.assertNotSuspendingTransaction();
    // Removes every row; the deleted-row count from executeUpdateDelete is ignored.
    SupportSQLiteStatement statement = this.deleteAll.acquire();
    this.database.beginTransaction();

    try {
      statement.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteAll.release(statement);
    }

  }
}
