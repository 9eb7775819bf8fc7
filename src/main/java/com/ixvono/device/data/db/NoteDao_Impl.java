/*
 * Stores note rows in SQLite through a RoomDatabase and reads them back. The constructor builds
 * one insertion adapter that holds the INSERT text and binds a NoteEntity's fields to it. insert
 * runs that adapter inside an explicit transaction and returns the new row id. listByType builds a
 * pooled query on each call, maps each result row back to a NoteEntity by column name and returns
 * a type's newest notes first. Both methods are suspend functions from Kotlin: each hands a
 * Callable to CoroutinesRoom.execute and completes through the Continuation.
 */
package com.ixvono.device.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Room implementation of {@link NoteDao} over the note table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NoteDao_Impl implements NoteDao {
    private final RoomDatabase __db;

    // Shared by every insert call, so the INSERT text is prepared against this database rather
    // than rebuilt per note.
    private final EntityInsertionAdapter<NoteEntity> __insertionAdapterOfNoteEntity;

    public NoteDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfNoteEntity = new EntityInsertionAdapter<NoteEntity>(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            protected String createQuery() {
                // An id of 0 becomes NULL, so SQLite assigns the next row id.
                return "INSERT OR ABORT INTO `note` (`id`,`type`,`title`,`content`,`scopeDate`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            protected void bind(SupportSQLiteStatement statement, NoteEntity entity) {
                // Positions 1 to 6 follow the column list in the INSERT text. id, type and
                // createdAt are bound directly. title, content and scopeDate bind SQL NULL when
                // the entity field is null.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getType());
                if (entity.getTitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getTitle());
                }
                if (entity.getContent() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getContent());
                }
                if (entity.getScopeDate() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, entity.getScopeDate());
                }
                statement.bindLong(6, entity.getCreatedAt());
            }
        };
    }

    @Override // com.ixvono.device.data.db.NoteDao
    public Object insert(final NoteEntity entity, final Continuation<? super Long> $completion) {
        // The true flag marks the block as a write for Room; the explicit begin and end below make
        // the insert all-or-nothing.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // insertAndReturnId yields the SQLite row id of the new row; when the entity's
                    // id is 0, that is the id SQLite assigned.
                    final Long _result = __insertionAdapterOfNoteEntity.insertAndReturnId(entity);
                    // Without setTransactionSuccessful, endTransaction rolls back. On a constraint
                    // conflict OR ABORT throws before this line, so nothing is kept and the
                    // exception reaches the caller.
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override // com.ixvono.device.data.db.NoteDao
    public Object listByType(final String type, final int limit, final Continuation<? super List<NoteEntity>> $completion) {
        // Matches type exactly, newest first by createdAt, capped at limit. With five notes of a
        // type created at 10, 20, 30, 40, 50 and limit 3, the result is the notes at 50, 40, 30.
        final String _sql = "SELECT * FROM note WHERE type = ? ORDER BY createdAt DESC LIMIT ?";
        // acquire takes a pooled query object with two argument slots; the finally block releases
        // it after the cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, type);
        _argIndex = 2;
        _statement.bindLong(_argIndex, limit);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false: a plain read, with no transaction opened around the query.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NoteEntity>>() {
            @Override
            public List<NoteEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are looked up by name because SELECT * does not fix their order. A
                    // missing column throws instead of filling the wrong field.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfScopeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeDate");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    // The list is sized to the row count; an empty result gives an empty list, not
                    // null.
                    final List<NoteEntity> _result = new ArrayList<NoteEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final NoteEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpType;
                        _tmpType = _cursor.getString(_cursorIndexOfType);
                        final String _tmpTitle;
                        // isNull is checked first so a NULL column becomes null in the entity. The
                        // behaviour of Cursor getters on NULL is implementation-defined.
                        if (_cursor.isNull(_cursorIndexOfTitle)) {
                            _tmpTitle = null;
                        } else {
                            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        }
                        final String _tmpContent;
                        if (_cursor.isNull(_cursorIndexOfContent)) {
                            _tmpContent = null;
                        } else {
                            _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        }
                        final Long _tmpScopeDate;
                        if (_cursor.isNull(_cursorIndexOfScopeDate)) {
                            _tmpScopeDate = null;
                        } else {
                            _tmpScopeDate = _cursor.getLong(_cursorIndexOfScopeDate);
                        }
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        // The constructor takes the six fields in table column order.
                        _item = new NoteEntity(_tmpId, _tmpType, _tmpTitle, _tmpContent, _tmpScopeDate, _tmpCreatedAt);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing the cursor and releasing the query also run when mapping throws, so
                    // the pooled query goes back to the pool.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // No type converters are needed: every NoteEntity field maps to a SQLite integer or text
    // column.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
