package com.tcs.perspectives.room;

import android.database.Cursor;

import androidx.room.m;
import androidx.room.p;

/**
 * Room DAO over the nps_data table. Every write runs inside a transaction that is committed only
 * after the statement executes; the finally block ends the transaction and releases the statement
 * for reuse even when execution throws.
 */
public final class NpsDaoImpl implements NpsDataDao {
  private final androidx.room.j database;

  private final p insertDefaultScreens;

  private final p incrementNotNowCount;

  private final p insertTimeSpent;

  private final p updateTimeSpent;

  private final p deleteAll;

  private final p insertVisitStatus;

  private final p updateVisitedStatus;

  public NpsDaoImpl(androidx.room.j db) {
    this.database = db;
    // This delete-by-rowId statement is built and then discarded; no method here uses it.
    new androidx.room.b_2<Object>(db) {
      @Override
      public String d() {
        return "DELETE FROM `nps_data` WHERE `rowId` = ?";
      }
    };
    this.insertDefaultScreens = new p(db) {
      @Override
      public String d() {
        // Adds four rows, one per screen name, each with the other columns at their defaults.
        // clearNpsData runs this, so it adds rows and deletes nothing.
        return "INSERT INTO nps_data(visitScreenName) VALUES('For You'),('Most Popular'),('Reading List'),('My preferences')";
      }
    };
    this.incrementNotNowCount = new p(db) {
      @Override
      public String d() {
        // No WHERE clause, so every row's notNowCount goes up by one.
        return "UPDATE nps_data SET notNowCount = notNowCount+1 ";
      }
    };
    this.insertTimeSpent = new p(db) {
      @Override
      public String d() {
        return "INSERT INTO nps_data(isTimeSpent) VALUES(?)";
      }
    };
    this.updateTimeSpent = new p(db) {
      @Override
      public String d() {
        // No WHERE clause, so the flag is written to every row.
        return "UPDATE nps_data SET isTimeSpent = ?";
      }
    };
    this.deleteAll = new p(db) {
      @Override
      public String d() {
        return "DELETE from nps_data";
      }
    };
    this.insertVisitStatus = new p(db) {
      @Override
      public String d() {
        return "INSERT INTO nps_data(visitScreenName,screenVisitedStatus) VALUES(?,?) ";
      }
    };
    this.updateVisitedStatus = new p(db) {
      @Override
      public String d() {
        // Marks every row whose visitScreenName equals the bound name; when no row matches,
        // nothing is inserted.
        return "Update nps_data SET screenVisitedStatus = 'Y' where visitScreenName= ?";
      }
    };
  }

  @Override
  public void setTimeSpent(boolean timeSpent) {
    this.database.b();
    b.r.a.f_2 statement = this.updateTimeSpent.a();
    // Booleans are stored as integers, 1 for true and 0 for false.
    long value = timeSpent ? 1L : 0L;
    statement.j(1, value);
    this.database.c();

    try {
      statement.m();
      this.database.r();
    } finally {
      this.database.g();
      this.updateTimeSpent.f(statement);
    }

  }

  @Override
  public boolean isTimeSpent() {
    m query = m.E("SELECT isTimeSpent from nps_data", 0);
    this.database.b();
    // Reads only the first row the cursor returns; any later rows are ignored.
    Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);

    boolean result;
    label67: {
      try {
        // An empty table, or a zero in the first row, both give false.
        if (cursor.moveToFirst()) {
          int value = cursor.getInt(0);
          if (value != 0) {
            result = true;
            break label67;
          }
        }

        result = false;
      } finally {
        cursor.close();
        query.H();
      }

      return result;
    }

    return result;
  }

  @Override
  public int getNotNowCount() {
    // This counts rows, not the notNowCount column; getTotalCount reads that column.
    m query = m.E("SELECT COUNT(rowId) FROM nps_data", 0);
    this.database.b();
    Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);

    int count;
    try {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
        return count;
      }

      // An empty cursor gives 0; a COUNT query always returns one row, so this is a fallback.
      count = 0;
    } finally {
      cursor.close();
      query.H();
    }

    return count;
  }

  @Override
  public void setVisitScreenName(String screenName) {
    this.database.b();
    b.r.a.f_2 statement = this.updateVisitedStatus.a();
    if (screenName == null) {
      // A null name binds SQL NULL, and '= NULL' matches no row, so nothing is updated.
      statement.t(1);
    } else {
      statement.i(1, screenName);
    }

    this.database.c();

    try {
      statement.m();
      this.database.r();
    } finally {
      this.database.g();
      this.updateVisitedStatus.f(statement);
    }

  }

  @Override
  public void incrementNotNowCount() {
    this.database.b();
    b.r.a.f_2 statement = this.incrementNotNowCount.a();
    this.database.c();

    try {
      statement.m();
      this.database.r();
    } finally {
      this.database.g();
      this.incrementNotNowCount.f(statement);
    }

  }

  @Override
  public void setNpsShown(boolean timeSpent) {
    this.database.b();
    b.r.a.f_2 statement = this.insertTimeSpent.a();
    long value = timeSpent ? 1L : 0L;
    statement.j(1, value);
    this.database.c();

    try {
      // Runs as an insert, so each call adds one row rather than changing existing ones.
      statement.w();
      this.database.r();
    } finally {
      this.database.g();
      this.insertTimeSpent.f(statement);
    }

  }

  @Override
  public void clearNpsData() {
    this.database.b();
    b.r.a.f_2 statement = this.insertDefaultScreens.a();
    this.database.c();

    try {
      statement.w();
      this.database.r();
    } finally {
      this.database.g();
      this.insertDefaultScreens.f(statement);
    }

  }

  @Override
  public int getVisitCount() {
    // Only rows holding exactly 'Y' are counted, so NULL or other status values give 0.
    m query = m.E("SELECT COUNT(screenVisitedStatus) FROM nps_data WHERE screenVisitedStatus = 'Y'", 0);
    this.database.b();
    Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);

    int count;
    try {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
        return count;
      }

      count = 0;
    } finally {
      cursor.close();
      query.H();
    }

    return count;
  }

  @Override
  public void saveScreenStatus(String screenName, String visitedStatus) {
    this.database.b();
    b.r.a.f_2 statement = this.insertVisitStatus.a();
    if (screenName == null) {
      statement.t(1);
    } else {
      statement.i(1, screenName);
    }

    if (visitedStatus == null) {
      statement.t(2);
    } else {
      statement.i(2, visitedStatus);
    }

    this.database.c();

    try {
      statement.w();
      this.database.r();
    } finally {
      this.database.g();
      this.insertVisitStatus.f(statement);
    }

  }

  @Override
  public int getTotalCount() {
    // Returns notNowCount from the first row only; it is 0 when the table is empty.
    m query = m.E("SELECT notNowCount FROM nps_data ", 0);
    this.database.b();
    Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);

    int count;
    try {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
        return count;
      }

      count = 0;
    } finally {
      cursor.close();
      query.H();
    }

    return count;
  }

  @Override
  public void resetNpsData() {
    this.database.b();
    b.r.a.f_2 statement = this.deleteAll.a();
    this.database.c();

    try {
      // Removes every row, including the default screen rows.
      statement.m();
      this.database.r();
    } finally {
      this.database.g();
      this.deleteAll.f(statement);
    }

  }
}
