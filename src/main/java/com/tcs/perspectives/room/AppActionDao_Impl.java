/*
 * Stores and reads app_action_entity rows for AppActionDao through the Room database it is given.
 * insert() binds an AppActionEntity through the insertion adapter inside a transaction and returns
 * the new row id. deleteByRowId() binds one id into a reused DELETE statement. getAll() maps every
 * row into a new AppActionEntity. Each write runs in its own transaction, and each statement,
 * query and cursor is released in a finally block.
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

public final class AppActionDao_Impl implements AppActionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AppActionEntity> __insertionAdapterOfAppActionEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByRowId;

  public AppActionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppActionEntity = new EntityInsertionAdapter<AppActionEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a rowId of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id.
        // For example, an entity whose rowId was never set (0) gets a fresh id, while rowId 7 is
        // inserted as 7, and the insert aborts if row 7 exists.
        return "INSERT OR ABORT INTO `app_action_entity` (`rowId`,`appActionName`,`timeStamp`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppActionEntity value) {
        // rowId is a primitive int and is always bound; the nullif above decides whether its value
        // is used.
        stmt.bindLong(1, value.getRowId());
        if (value.getAppActionName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppActionName());
        }
        if (value.getTimeStamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTimeStamp());
        }
      }
    };
    // statement for clearing the table; created but never used
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_action_entity";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByRowId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_action_entity WHERE rowId = ?";
        return _query;
      }
    };
  }

  @Override
  public Long insert(AppActionEntity appActionEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The assigned id is only handed back here; nothing in this class writes it into the entity.
      final long _result = __insertionAdapterOfAppActionEntity.insertAndReturnId(appActionEntity);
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
    // An id with no matching row deletes nothing and raises no error.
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
  public List<AppActionEntity> getAll() {
    final String _sql = "SELECT * from app_action_entity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
      final int _cursorIndexOfAppActionName = CursorUtil.getColumnIndexOrThrow(_cursor, "appActionName");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      // An empty table gives an empty list.
      final List<AppActionEntity> _result = new ArrayList<AppActionEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppActionEntity _item;
        _item = new AppActionEntity();
        final int _tmpRowId;
        // Read as int to match the entity's int field.
        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
        _item.setRowId(_tmpRowId);
        final String _tmpAppActionName;
        _tmpAppActionName = _cursor.getString(_cursorIndexOfAppActionName);
        _item.setAppActionName(_tmpAppActionName);
        final String _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getString(_cursorIndexOfTimeStamp);
        _item.setTimeStamp(_tmpTimeStamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
