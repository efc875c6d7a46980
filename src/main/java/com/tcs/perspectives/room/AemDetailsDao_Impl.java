/*
 * Declares the reads and writes on the aem_details table, where each row is keyed by article id
 * and holds an update time and a response; AemDetailsDao_Impl implements them.
 */
package com.tcs.perspectives.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AemDetailsDao_Impl implements AemDetailsDao {
  /**
   * Every statement is compiled against this database, and its transactions wrap each write.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT used by insert(). One instance serves every call.
   */
  private final EntityInsertionAdapter<AemDetailsEntity> __insertionAdapterOfAemDetailsEntity;

  /**
   * Reused compiled UPDATE of both updatedTime and aemResponse. acquire() hands out the cached
   * statement only while no other caller holds it, so each use must be paired with release().
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDetails;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAemResponse;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByArticleId;

  public AemDetailsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAemDetailsEntity = new EntityInsertionAdapter<AemDetailsEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes the insert throw when it meets an articleId that already exists or a null
        // articleId, because these break the primary key or the NOT NULL constraint of
        // aem_details. insert() then rolls its transaction back.
        return "INSERT OR ABORT INTO `aem_details` (`articleId`,`updatedTime`,`aemResponse`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AemDetailsEntity value) {
        // Placeholders are 1-based and follow the column list: 1 is articleId, 2 is updatedTime, 3
        // is aemResponse.
        if (value.getArticleId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getArticleId());
        }
        if (value.getUpdatedTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUpdatedTime());
        }
        if (value.getAemResponse() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAemResponse());
        }
      }
    };
    this.__preparedStmtOfUpdateDetails = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The placeholder order differs from the method's parameter order, so updateDetails binds
        // updatedTime to 1, aemResponse to 2 and articleId to 3.
        final String _query = "UPDATE aem_details SET updatedTime = ? ,aemResponse = ? WHERE articleId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAemResponse = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE aem_details SET aemResponse = ? WHERE articleId = ?";
        return _query;
      }
    };
    // statement for clearing the table; created but never used
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM aem_details";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByArticleId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM aem_details WHERE articleId = ?";
        return _query;
      }
    };
  }

  @Override
  public List<AemDetailsEntity> getAll() {
    final String _sql = "SELECT * from aem_details";
    // The query takes zero arguments. The pooled query object must be released in the finally
    // block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first; null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter. A missing
      // column throws instead of reading the wrong data.
      final int _cursorIndexOfArticleId = CursorUtil.getColumnIndexOrThrow(_cursor, "articleId");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final int _cursorIndexOfAemResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "aemResponse");
      // Presized to the row count. An empty table yields an empty list, not null.
      final List<AemDetailsEntity> _result = new ArrayList<AemDetailsEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AemDetailsEntity _item;
        _item = new AemDetailsEntity();
        final String _tmpArticleId;
        // SQL NULL values come back as null strings and are stored as null in the entity.
        _tmpArticleId = _cursor.getString(_cursorIndexOfArticleId);
        _item.setArticleId(_tmpArticleId);
        final String _tmpUpdatedTime;
        _tmpUpdatedTime = _cursor.getString(_cursorIndexOfUpdatedTime);
        _item.setUpdatedTime(_tmpUpdatedTime);
        final String _tmpAemResponse;
        _tmpAemResponse = _cursor.getString(_cursorIndexOfAemResponse);
        _item.setAemResponse(_tmpAemResponse);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both return and exception, so the cursor and the pooled query are given back
      // either way.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateDetails(String articleId, String updatedTime, String aemResponse) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDetails.acquire();
    int _argIndex = 1;
    // A null updatedTime sets the column to NULL; it does not leave the old value in place.
    if (updatedTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, updatedTime);
    }
    _argIndex = 2;
    if (aemResponse == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, aemResponse);
    }
    _argIndex = 3;
    // With a null articleId the WHERE clause compares with NULL, which is never true in SQL, so no
    // row changes. An unknown id also changes nothing and inserts nothing.
    if (articleId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, articleId);
    }
    // The arguments are bound before the transaction opens. The affected-row count from
    // executeUpdateDelete is dropped, so callers cannot tell whether any row matched.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement goes back even when execution throws.
      __preparedStmtOfUpdateDetails.release(_stmt);
    }
  }

  @Override
  public void updateAemResponse(String articleId, String aemResponse) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAemResponse.acquire();
    int _argIndex = 1;
    // Only aemResponse is written; updatedTime keeps its stored value.
    if (aemResponse == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, aemResponse);
    }
    _argIndex = 2;
    if (articleId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, articleId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAemResponse.release(_stmt);
    }
  }

  @Override
  public void deleteByArticleId(String articleId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByArticleId.acquire();
    int _argIndex = 1;
    // A null id binds NULL and deletes nothing, for the same reason as in updateDetails.
    if (articleId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, articleId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByArticleId.release(_stmt);
    }
  }

  @Override
  public Long insert(AemDetailsEntity aemDetailsEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite rowid of the new row, not the articleId. A constraint failure throws
      // before setTransactionSuccessful, so endTransaction rolls the insert back.
      final long _result = __insertionAdapterOfAemDetailsEntity.insertAndReturnId(aemDetailsEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AemDetailsEntity findByArticleId(String articleId) {
    // articleID matches the articleId column because SQLite column names are case-insensitive. A
    // null argument binds NULL and so matches no row.
    final String _sql = "SELECT * FROM aem_details  WHERE  articleID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (articleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, articleId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfArticleId = CursorUtil.getColumnIndexOrThrow(_cursor, "articleId");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final int _cursorIndexOfAemResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "aemResponse");
      final AemDetailsEntity _result;
      // articleId is the primary key, so at most one row can match. When no row matches, the
      // method returns null rather than an empty entity.
      if(_cursor.moveToFirst()) {
        _result = new AemDetailsEntity();
        final String _tmpArticleId;
        _tmpArticleId = _cursor.getString(_cursorIndexOfArticleId);
        _result.setArticleId(_tmpArticleId);
        final String _tmpUpdatedTime;
        _tmpUpdatedTime = _cursor.getString(_cursorIndexOfUpdatedTime);
        _result.setUpdatedTime(_tmpUpdatedTime);
        final String _tmpAemResponse;
        _tmpAemResponse = _cursor.getString(_cursorIndexOfAemResponse);
        _result.setAemResponse(_tmpAemResponse);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
