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
      public String d() {
        // nullif turns a rowId of 0 into NULL so SQLite assigns the next autoincrement id; any
        // other value is inserted as given and aborts if already taken.
        return "INSERT OR ABORT INTO `app_action_entity` (`rowId`,`appActionName`,`timeStamp`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void g(SupportSQLiteStatement stmt, AppActionEntity value) {
        // rowId is a primitive int, so it is always bound; a new entity's default of 0 gets an id
        // generated.
        stmt.j(1, value.getRowId());
        if (value.getAppActionName() == null) {
          stmt.t(2);
        } else {
          stmt.i(2, value.getAppActionName());
        }
        if (value.getTimeStamp() == null) {
          stmt.t(3);
        } else {
          stmt.i(3, value.getTimeStamp());
        }
      }
    };
    // statement for clearing the table; created but never used
    new SharedSQLiteStatement(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM app_action_entity";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByRowId = new SharedSQLiteStatement(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM app_action_entity WHERE rowId = ?";
        return _query;
      }
    };
  }

  @Override
  public Long insert(AppActionEntity appActionEntity) {
    __db.b();
    __db.c();
    try {
      final long _result = __insertionAdapterOfAppActionEntity.h(appActionEntity);
      __db.r();
      return _result;
    } finally {
      __db.g();
    }
  }

  @Override
  public void deleteByRowId(int rowId) {
    __db.b();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRowId.a();
    int _argIndex = 1;
    _stmt.j(_argIndex, rowId);
    __db.c();
    try {
      _stmt.m();
      __db.r();
    } finally {
      __db.g();
      __preparedStmtOfDeleteByRowId.f(_stmt);
    }
  }

  @Override
  public List<AppActionEntity> getAll() {
    final String _sql = "SELECT * from app_action_entity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.E(_sql, 0);
    __db.b();
    final Cursor _cursor = DBUtil.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.b(_cursor, "rowId");
      final int _cursorIndexOfAppActionName = CursorUtil.b(_cursor, "appActionName");
      final int _cursorIndexOfTimeStamp = CursorUtil.b(_cursor, "timeStamp");
      final List<AppActionEntity> _result = new ArrayList<AppActionEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppActionEntity _item;
        _item = new AppActionEntity();
        final int _tmpRowId;
        // rowId is read as int, so ids above Integer.MAX_VALUE would not fit.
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
      _statement.H();
    }
  }
}
