/*
 * Runs InstructionDao's queries through Room, in the same way as the info DAO but with a
 * description column in place of content. Writes go through a reusable insertion adapter or a
 * shared delete statement inside a transaction. Reads build a fresh InstructionRoomModel for each
 * row.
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

import com.ub.gan.di.services.database.models.InstructionRoomModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InstructionDao_Impl implements InstructionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<InstructionRoomModel> __insertionAdapterOfInstructionRoomModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public InstructionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInstructionRoomModel = new EntityInsertionAdapter<InstructionRoomModel>(__db) {
      @Override
      public String createQuery() {
        // A bound id of 0 becomes NULL through nullif, so such rows get no explicit id, and an
        // existing key is replaced instead of raising a conflict error.
        return "INSERT OR REPLACE INTO `instruction` (`id`,`title`,`description`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InstructionRoomModel value) {
        // Id, title and description go to placeholders 1, 2 and 3, and null strings become SQL
        // NULL.
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM instruction";
        return _query;
      }
    };
  }

  @Override
  public Long[] insertAll(final InstructionRoomModel... instructions) {
    __db.assertNotSuspendingTransaction();
    // The ids are returned only after setTransactionSuccessful; an exception skips it, and
    // endTransaction discards every row of the batch.
    __db.beginTransaction();
    try {
      Long[] _result = __insertionAdapterOfInstructionRoomModel.insertAndReturnIdsArrayBox(instructions);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released only after it ends, in
    // finally, so a failed delete still returns it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete gives the number of rows removed, which is 0 for an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<InstructionRoomModel> getAll() {
    final String _sql = "SELECT * FROM instruction";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      // Sized to the row count up front; an empty table gives an empty list, not null.
      final List<InstructionRoomModel> _result = new ArrayList<InstructionRoomModel>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final InstructionRoomModel _item;
        _item = new InstructionRoomModel();
        // Each row gets its own model, and a NULL title or description becomes a null field.
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.setTitle(null);
        } else {
          _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.setDescription(null);
        } else {
          _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even when a column lookup or a row read
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
