/*
 * Implements InfoDao directly against SQLite through Room's helpers. Each insert and delete runs
 * in one transaction that commits only if the statement finishes without throwing, and each read
 * maps every cursor row to a new InfoRoomModel. The insertion adapter and the delete statement are
 * built once in the constructor and reused on every call.
 */
package com.ub.gan.di.services.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ub.gan.di.services.database.models.InfoRoomModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InfoDao_Impl implements InfoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<InfoRoomModel> __insertionAdapterOfInfoRoomModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public InfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInfoRoomModel = new EntityInsertionAdapter<InfoRoomModel>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a model with id 0 is inserted without an
        // explicit id; OR REPLACE overwrites a row whose key already exists.
        return "INSERT OR REPLACE INTO `info` (`id`,`title`,`content`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InfoRoomModel value) {
        // Bind positions 1 to 3 follow the column order in the query, and a null title or content
        // is bound as SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getContent() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContent());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM info";
        return _query;
      }
    };
  }

  @Override
  public Long[] insertAll(final InfoRoomModel... infos) {
    __db.assertNotSuspendingTransaction();
    // If insertAndReturnIdsArrayBox throws, setTransactionSuccessful is skipped and endTransaction
    // rolls back, so either every model in the batch is written or none is.
    __db.beginTransaction();
    try {
      Long[] _result = __insertionAdapterOfInfoRoomModel.insertAndReturnIdsArrayBox(infos);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after it
    // ends, so it can be reused by the next call even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<InfoRoomModel> getAll() {
    final String _sql = "SELECT * FROM info";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor and the pooled query object are both released in finally, even if the mapping
    // below throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if the table lacks any of these columns; each index is looked up once, outside the
      // row loop.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final List<InfoRoomModel> _result = new ArrayList<InfoRoomModel>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final InfoRoomModel _item;
        _item = new InfoRoomModel();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.setTitle(null);
        } else {
          _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
        }
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _item.setContent(null);
        } else {
          _item.setContent(_cursor.getString(_cursorIndexOfContent));
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
