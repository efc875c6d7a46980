/*
 * Stores and reads article_analytics rows for ArticleAnalyticsDao through the Room database it is
 * given. insert() binds the four columns of an ArticleAnalyticsEntity through the insertion
 * adapter inside a transaction and returns the new row id. deleteByRowId() reuses one compiled
 * DELETE statement. getAll() reads every row back into new entities. Each write commits only when
 * its statement succeeds, and the finally blocks release statements, queries and cursors on both
 * success and failure.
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

public final class ArticleAnalyticsDao_Impl implements ArticleAnalyticsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ArticleAnalyticsEntity> __insertionAdapterOfArticleAnalyticsEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByRowId;

  public ArticleAnalyticsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfArticleAnalyticsEntity = new EntityInsertionAdapter<ArticleAnalyticsEntity>(__db) {
      @Override
      public String createQuery() {
        // A rowId of 0 becomes NULL through nullif, so SQLite picks the next AUTOINCREMENT id. A
        // non-zero rowId is inserted as given and aborts if that row already exists.
        return "INSERT OR ABORT INTO `article_analytics` (`rowId`,`articleId`,`articleVisitDuration`,`articleTimeStamp`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ArticleAnalyticsEntity value) {
        // The int rowId is always bound, because only the nullif in the SQL decides whether it is
        // used.
        stmt.bindLong(1, value.getRowId());
        if (value.getArticleId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getArticleId());
        }
        if (value.getArticleVisitDuration() == null) {
          stmt.bindNull(3);
        } else {
          // The duration is bound as text, matching the TEXT column. No unit or format is checked
          // here.
          stmt.bindString(3, value.getArticleVisitDuration());
        }
        if (value.getArticleTimeStamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getArticleTimeStamp());
        }
      }
    };
    // statement for clearing the table; created but never used
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM article_analytics";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByRowId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM article_analytics WHERE rowId = ?";
        return _query;
      }
    };
  }

  @Override
  public Long insert(ArticleAnalyticsEntity articleAnalyticsEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the id SQLite assigned. On a constraint failure the exception leaves before
      // setTransactionSuccessful, so the transaction rolls back.
      final long _result = __insertionAdapterOfArticleAnalyticsEntity.insertAndReturnId(articleAnalyticsEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByRowId(int rowId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRowId.acquire();
    int _argIndex = 1;
    // A rowId that matches nothing deletes nothing and raises no error.
    _stmt.bindLong(_argIndex, rowId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByRowId.release(_stmt);
    }
  }

  @Override
  public List<ArticleAnalyticsEntity> getAll() {
    final String _sql = "SELECT * from article_analytics";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfArticleId = CursorUtil.getColumnIndexOrThrow(_cursor, "articleId");
      final int _cursorIndexOfArticleVisitDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "articleVisitDuration");
      final int _cursorIndexOfArticleTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "articleTimeStamp");
      // Sized to the row count. An empty table gives an empty list.
      final List<ArticleAnalyticsEntity> _result = new ArrayList<ArticleAnalyticsEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ArticleAnalyticsEntity _item;
        _item = new ArticleAnalyticsEntity();
        final int _tmpRowId;
        // Read as int to match the entity field.
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpArticleId;
        _tmpArticleId = _cursor.getString(_cursorIndexOfArticleId);
        _item.setArticleId(_tmpArticleId);
        final String _tmpArticleVisitDuration;
        _tmpArticleVisitDuration = _cursor.getString(_cursorIndexOfArticleVisitDuration);
        _item.setArticleVisitDuration(_tmpArticleVisitDuration);
        final String _tmpArticleTimeStamp;
        _tmpArticleTimeStamp = _cursor.getString(_cursorIndexOfArticleTimeStamp);
        _item.setArticleTimeStamp(_tmpArticleTimeStamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
