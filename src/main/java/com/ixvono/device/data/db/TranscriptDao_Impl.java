/*
 * Keeps transcript rows for recording files in SQLite and answers the queries that read them back
 * by file name, by time and by sync state. The constructor prepares four reusable statements: an
 * insert that skips conflicting rows, a full-row update keyed by id, a cloud_synced setter and a
 * delete, the last two keyed by file_name. Write methods run their statement inside an explicit
 * transaction. Read methods build a pooled query per call, map rows to TranscriptEntity by column
 * name and release the query afterwards. Every method is a suspend function from Kotlin that
 * completes through its Continuation via CoroutinesRoom.execute.
 */
package com.ixvono.device.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room implementation of {@link TranscriptDao} over the transcript table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TranscriptDao_Impl implements TranscriptDao {
    // Every statement and query in this class runs against this database, and the write methods
    // open their transactions on it directly.
    private final RoomDatabase __db;

    // Prepared once in the constructor and shared by all insertOrIgnore calls.
    private final EntityInsertionAdapter<TranscriptEntity> __insertionAdapterOfTranscriptEntity;

    // Used only by update. Its WHERE clause matches on id, so the passed entity's id selects the
    // row to overwrite.
    private final EntityDeletionOrUpdateAdapter<TranscriptEntity> __updateAdapterOfTranscriptEntity;

    // Shared UPDATE statement for setCloudSynced; each use pairs acquire with release.
    private final SharedSQLiteStatement __preparedStmtOfSetCloudSynced;

    // Shared DELETE statement for deleteByFileName, with the same acquire and release pairing as
    // the setter above.
    private final SharedSQLiteStatement __preparedStmtOfDeleteByFileName;

    // All four statements are created here, before any method runs, and each binds its arguments
    // by 1-based position.
    public TranscriptDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTranscriptEntity = new EntityInsertionAdapter<TranscriptEntity>(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            protected String createQuery() {
                // OR IGNORE: a row whose file_name already exists is skipped and the insert returns -1.
                return "INSERT OR IGNORE INTO `transcript` (`id`,`file_name`,`recorded_at`,`duration_sec`,`text`,`segments`,`asr_engine`,`asr_status`,`cloud_synced`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            protected void bind(SupportSQLiteStatement statement, TranscriptEntity entity) {
                // Positions 1 to 10 follow the column list. file_name, recorded_at, cloud_synced
                // and created_at are non-null in the entity and are bound directly.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getFileName());
                statement.bindLong(3, entity.getRecordedAt());
                // duration_sec, text, segments, asr_engine and asr_status are nullable. Each binds
                // SQL NULL when its field is null, so no placeholder value is stored.
                if (entity.getDurationSec() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, entity.getDurationSec());
                }
                if (entity.getText() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getText());
                }
                if (entity.getSegments() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getSegments());
                }
                if (entity.getAsrEngine() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getAsrEngine());
                }
                if (entity.getAsrStatus() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getAsrStatus());
                }
                // cloud_synced is an int flag bound with bindLong; listPendingCloudSync treats 0
                // as not yet synced.
                statement.bindLong(9, entity.getCloudSynced());
                statement.bindLong(10, entity.getCreatedAt());
            }
        };
        this.__updateAdapterOfTranscriptEntity = new EntityDeletionOrUpdateAdapter<TranscriptEntity>(__db) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            protected String createQuery() {
                // SET writes all ten columns from the entity, id included, so update replaces the
                // whole row. OR ABORT makes a constraint violation throw and undo this statement.
                return "UPDATE OR ABORT `transcript` SET `id` = ?,`file_name` = ?,`recorded_at` = ?,`duration_sec` = ?,`text` = ?,`segments` = ?,`asr_engine` = ?,`asr_status` = ?,`cloud_synced` = ?,`created_at` = ? WHERE `id` = ?";
            }

            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            protected void bind(SupportSQLiteStatement statement, TranscriptEntity entity) {
                // Bindings 1 to 10 repeat the insert's column order for the SET list.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getFileName());
                statement.bindLong(3, entity.getRecordedAt());
                if (entity.getDurationSec() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, entity.getDurationSec());
                }
                if (entity.getText() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getText());
                }
                if (entity.getSegments() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getSegments());
                }
                if (entity.getAsrEngine() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getAsrEngine());
                }
                if (entity.getAsrStatus() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getAsrStatus());
                }
                statement.bindLong(9, entity.getCloudSynced());
                statement.bindLong(10, entity.getCreatedAt());
                // Binding 11 is the WHERE id, taken from the same entity. update therefore cannot
                // move a row to a new id: it finds only the row whose id already equals
                // entity.getId(), and an id with no row changes nothing.
                statement.bindLong(11, entity.getId());
            }
        };
        // The setter and the delete both match by file_name rather than id, so they act on every
        // row with that name.
        this.__preparedStmtOfSetCloudSynced = new SharedSQLiteStatement(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // cloud_synced takes the first placeholder and file_name the second;
                // setCloudSynced binds them in that order.
                final String _query = "UPDATE transcript SET cloud_synced = ? WHERE file_name = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByFileName = new SharedSQLiteStatement(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // A name with no rows makes this a no-op rather than an error.
                final String _query = "DELETE FROM transcript WHERE file_name = ?";
                return _query;
            }
        };
    }

    // Overwrites the stored row that has the entity's id with all of the entity's fields.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object update(final TranscriptEntity entity, final Continuation<? super Unit> $completion) {
        // true marks this as a write block for Room; the body opens its own transaction so the
        // update is all-or-nothing.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // handle runs the UPDATE for this one entity. The changed-row count is not
                    // returned, so the caller cannot tell whether a row matched.
                    __updateAdapterOfTranscriptEntity.handle(entity);
                    // Must come before endTransaction; otherwise the update is rolled back.
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    // Inserts one transcript through the OR IGNORE statement and returns the resulting row id.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object insertOrIgnore(final TranscriptEntity entity, final Continuation<? super Long> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // A skipped row still commits the transaction normally: nothing is written and
                    // no exception is raised.
                    final Long _result = __insertionAdapterOfTranscriptEntity.insertAndReturnId(entity);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    // Writes synced into cloud_synced for every row named fileName.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object setCloudSynced(final String fileName, final int synced, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // acquire hands out the shared statement. Arguments are bound before the
                // transaction starts: synced at 1 and fileName at 2, matching the SET and WHERE
                // placeholders.
                final SupportSQLiteStatement _stmt = __preparedStmtOfSetCloudSynced.acquire();
                int _argIndex = 1;
                // The value is stored as given; any int is written, not only 0 or 1.
                _stmt.bindLong(_argIndex, synced);
                _argIndex = 2;
                _stmt.bindString(_argIndex, fileName);
                try {
                    __db.beginTransaction();
                    try {
                        // executeUpdateDelete returns the affected row count, which is discarded,
                        // so an unknown file name completes normally.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // The outer finally releases the statement even when the update or the
                    // transaction throws, so the next caller can acquire it again.
                    __preparedStmtOfSetCloudSynced.release(_stmt);
                }
            }
        }, $completion);
    }

    // Removes the transcript rows named fileName.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object deleteByFileName(final String fileName, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquire, bind, run inside a transaction, then release, in the same order as
                // setCloudSynced.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFileName.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, fileName);
                try {
                    __db.beginTransaction();
                    try {
                        // All rows with this file name are removed by one statement within one
                        // transaction.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // Released in the outer finally, whether the delete succeeded or threw.
                    __preparedStmtOfDeleteByFileName.release(_stmt);
                }
            }
        }, $completion);
    }

    // Looks up a single transcript by exact file name.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object getByFileName(final String fileName, final Continuation<? super TranscriptEntity> $completion) {
        // No ORDER BY is given, so LIMIT 1 returns whichever matching row SQLite yields first.
        final String _sql = "SELECT * FROM transcript WHERE file_name = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, fileName);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false: a read, run without a transaction.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TranscriptEntity>() {
            @Override
            public TranscriptEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Indexes are resolved by column name once per query; a missing column throws
                    // rather than mapping the wrong field.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
                    final int _cursorIndexOfRecordedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "recorded_at");
                    final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
                    final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    final int _cursorIndexOfSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "segments");
                    final int _cursorIndexOfAsrEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "asr_engine");
                    final int _cursorIndexOfAsrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "asr_status");
                    final int _cursorIndexOfCloudSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_synced");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    final TranscriptEntity _result;
                    // moveToFirst is false when no row matches. The method then returns null, so
                    // Kotlin callers receive a nullable entity.
                    if (_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final long _tmpRecordedAt;
                        _tmpRecordedAt = _cursor.getLong(_cursorIndexOfRecordedAt);
                        final Integer _tmpDurationSec;
                        // duration_sec is read into an Integer behind an isNull check, so a NULL
                        // column yields null rather than a number.
                        if (_cursor.isNull(_cursorIndexOfDurationSec)) {
                            _tmpDurationSec = null;
                        } else {
                            _tmpDurationSec = _cursor.getInt(_cursorIndexOfDurationSec);
                        }
                        final String _tmpText;
                        if (_cursor.isNull(_cursorIndexOfText)) {
                            _tmpText = null;
                        } else {
                            _tmpText = _cursor.getString(_cursorIndexOfText);
                        }
                        final String _tmpSegments;
                        if (_cursor.isNull(_cursorIndexOfSegments)) {
                            _tmpSegments = null;
                        } else {
                            _tmpSegments = _cursor.getString(_cursorIndexOfSegments);
                        }
                        final String _tmpAsrEngine;
                        if (_cursor.isNull(_cursorIndexOfAsrEngine)) {
                            _tmpAsrEngine = null;
                        } else {
                            _tmpAsrEngine = _cursor.getString(_cursorIndexOfAsrEngine);
                        }
                        final String _tmpAsrStatus;
                        if (_cursor.isNull(_cursorIndexOfAsrStatus)) {
                            _tmpAsrStatus = null;
                        } else {
                            _tmpAsrStatus = _cursor.getString(_cursorIndexOfAsrStatus);
                        }
                        final int _tmpCloudSynced;
                        // cloud_synced and created_at are read without a null check; the insert
                        // and update always bind a value for them.
                        _tmpCloudSynced = _cursor.getInt(_cursorIndexOfCloudSynced);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        _result = new TranscriptEntity(_tmpId, _tmpFileName, _tmpRecordedAt, _tmpDurationSec, _tmpText, _tmpSegments, _tmpAsrEngine, _tmpAsrStatus, _tmpCloudSynced, _tmpCreatedAt);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Cursor close and query release run on success and on failure alike.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Returns every transcript recorded at or after startSec.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object getSince(final long startSec, final Continuation<? super List<TranscriptEntity>> $completion) {
        // The bound is inclusive and the result is oldest first: rows at 100, 200 and 300 with
        // startSec 200 give the rows at 200 and 300, in that order. startSec is compared with
        // recorded_at as stored, so both must use the same time unit.
        final String _sql = "SELECT * FROM transcript WHERE recorded_at >= ? ORDER BY recorded_at ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, startSec);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TranscriptEntity>>() {
            @Override
            public List<TranscriptEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
                    final int _cursorIndexOfRecordedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "recorded_at");
                    final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
                    final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    final int _cursorIndexOfSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "segments");
                    final int _cursorIndexOfAsrEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "asr_engine");
                    final int _cursorIndexOfAsrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "asr_status");
                    final int _cursorIndexOfCloudSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_synced");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    // Sized to the row count; an empty result gives an empty list.
                    final List<TranscriptEntity> _result = new ArrayList<TranscriptEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final TranscriptEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final long _tmpRecordedAt;
                        _tmpRecordedAt = _cursor.getLong(_cursorIndexOfRecordedAt);
                        final Integer _tmpDurationSec;
                        if (_cursor.isNull(_cursorIndexOfDurationSec)) {
                            _tmpDurationSec = null;
                        } else {
                            _tmpDurationSec = _cursor.getInt(_cursorIndexOfDurationSec);
                        }
                        final String _tmpText;
                        if (_cursor.isNull(_cursorIndexOfText)) {
                            _tmpText = null;
                        } else {
                            _tmpText = _cursor.getString(_cursorIndexOfText);
                        }
                        final String _tmpSegments;
                        if (_cursor.isNull(_cursorIndexOfSegments)) {
                            _tmpSegments = null;
                        } else {
                            _tmpSegments = _cursor.getString(_cursorIndexOfSegments);
                        }
                        final String _tmpAsrEngine;
                        if (_cursor.isNull(_cursorIndexOfAsrEngine)) {
                            _tmpAsrEngine = null;
                        } else {
                            _tmpAsrEngine = _cursor.getString(_cursorIndexOfAsrEngine);
                        }
                        final String _tmpAsrStatus;
                        if (_cursor.isNull(_cursorIndexOfAsrStatus)) {
                            _tmpAsrStatus = null;
                        } else {
                            _tmpAsrStatus = _cursor.getString(_cursorIndexOfAsrStatus);
                        }
                        final int _tmpCloudSynced;
                        _tmpCloudSynced = _cursor.getInt(_cursorIndexOfCloudSynced);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        // Each row becomes a new entity built from the ten fields in constructor
                        // order.
                        _item = new TranscriptEntity(_tmpId, _tmpFileName, _tmpRecordedAt, _tmpDurationSec, _tmpText, _tmpSegments, _tmpAsrEngine, _tmpAsrStatus, _tmpCloudSynced, _tmpCreatedAt);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Counts rows without loading them.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object countSince(final long startSec, final Continuation<? super Integer> $completion) {
        // Counts the rows getSince would return for the same startSec: rows at 100, 200 and 300
        // with startSec 200 give 2.
        final String _sql = "SELECT COUNT(*) FROM transcript WHERE recorded_at >= ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, startSec);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    // COUNT(*) puts its value in column 0 of the first row.
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Returns the latest limit transcripts, arranged in ascending time order.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object getRecent(final int limit, final Continuation<? super List<TranscriptEntity>> $completion) {
        // The inner query keeps the newest limit rows by recorded_at, and the outer one puts them
        // back in ascending order: rows at 10, 20, 30, 40 with limit 2 give 30, then 40. SQLite
        // treats a negative LIMIT as no limit, so limit -1 returns every row.
        final String _sql = "SELECT * FROM (SELECT * FROM transcript ORDER BY recorded_at DESC LIMIT ?) ORDER BY recorded_at ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, limit);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TranscriptEntity>>() {
            @Override
            public List<TranscriptEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
                    final int _cursorIndexOfRecordedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "recorded_at");
                    final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
                    final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    final int _cursorIndexOfSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "segments");
                    final int _cursorIndexOfAsrEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "asr_engine");
                    final int _cursorIndexOfAsrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "asr_status");
                    final int _cursorIndexOfCloudSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_synced");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    // Holds at most limit entries; fewer rows in the table give a shorter list.
                    final List<TranscriptEntity> _result = new ArrayList<TranscriptEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final TranscriptEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final long _tmpRecordedAt;
                        _tmpRecordedAt = _cursor.getLong(_cursorIndexOfRecordedAt);
                        final Integer _tmpDurationSec;
                        if (_cursor.isNull(_cursorIndexOfDurationSec)) {
                            _tmpDurationSec = null;
                        } else {
                            _tmpDurationSec = _cursor.getInt(_cursorIndexOfDurationSec);
                        }
                        final String _tmpText;
                        if (_cursor.isNull(_cursorIndexOfText)) {
                            _tmpText = null;
                        } else {
                            _tmpText = _cursor.getString(_cursorIndexOfText);
                        }
                        final String _tmpSegments;
                        if (_cursor.isNull(_cursorIndexOfSegments)) {
                            _tmpSegments = null;
                        } else {
                            _tmpSegments = _cursor.getString(_cursorIndexOfSegments);
                        }
                        final String _tmpAsrEngine;
                        if (_cursor.isNull(_cursorIndexOfAsrEngine)) {
                            _tmpAsrEngine = null;
                        } else {
                            _tmpAsrEngine = _cursor.getString(_cursorIndexOfAsrEngine);
                        }
                        final String _tmpAsrStatus;
                        if (_cursor.isNull(_cursorIndexOfAsrStatus)) {
                            _tmpAsrStatus = null;
                        } else {
                            _tmpAsrStatus = _cursor.getString(_cursorIndexOfAsrStatus);
                        }
                        final int _tmpCloudSynced;
                        _tmpCloudSynced = _cursor.getInt(_cursorIndexOfCloudSynced);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        _item = new TranscriptEntity(_tmpId, _tmpFileName, _tmpRecordedAt, _tmpDurationSec, _tmpText, _tmpSegments, _tmpAsrEngine, _tmpAsrStatus, _tmpCloudSynced, _tmpCreatedAt);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Returns rows still waiting for cloud upload, oldest first.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object listPendingCloudSync(final int limit, final Continuation<? super List<TranscriptEntity>> $completion) {
        // A row is selected only when cloud_synced is 0, asr_status equals 'NotAudio' exactly and
        // text is non-null. The oldest recorded_at comes first, and at most limit rows are
        // returned. A row leaves this list once setCloudSynced writes a non-zero value for its
        // file name.
        final String _sql = "SELECT * FROM transcript WHERE cloud_synced = 0 AND asr_status = 'NotAudio' AND text IS NOT NULL ORDER BY recorded_at ASC LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, limit);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TranscriptEntity>>() {
            @Override
            public List<TranscriptEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
                    final int _cursorIndexOfRecordedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "recorded_at");
                    final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
                    final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    final int _cursorIndexOfSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "segments");
                    final int _cursorIndexOfAsrEngine = CursorUtil.getColumnIndexOrThrow(_cursor, "asr_engine");
                    final int _cursorIndexOfAsrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "asr_status");
                    final int _cursorIndexOfCloudSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_synced");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    // Empty when no row meets all three conditions.
                    final List<TranscriptEntity> _result = new ArrayList<TranscriptEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final TranscriptEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpFileName;
                        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        final long _tmpRecordedAt;
                        _tmpRecordedAt = _cursor.getLong(_cursorIndexOfRecordedAt);
                        final Integer _tmpDurationSec;
                        if (_cursor.isNull(_cursorIndexOfDurationSec)) {
                            _tmpDurationSec = null;
                        } else {
                            _tmpDurationSec = _cursor.getInt(_cursorIndexOfDurationSec);
                        }
                        final String _tmpText;
                        if (_cursor.isNull(_cursorIndexOfText)) {
                            _tmpText = null;
                        } else {
                            _tmpText = _cursor.getString(_cursorIndexOfText);
                        }
                        final String _tmpSegments;
                        if (_cursor.isNull(_cursorIndexOfSegments)) {
                            _tmpSegments = null;
                        } else {
                            _tmpSegments = _cursor.getString(_cursorIndexOfSegments);
                        }
                        final String _tmpAsrEngine;
                        if (_cursor.isNull(_cursorIndexOfAsrEngine)) {
                            _tmpAsrEngine = null;
                        } else {
                            _tmpAsrEngine = _cursor.getString(_cursorIndexOfAsrEngine);
                        }
                        final String _tmpAsrStatus;
                        if (_cursor.isNull(_cursorIndexOfAsrStatus)) {
                            _tmpAsrStatus = null;
                        } else {
                            _tmpAsrStatus = _cursor.getString(_cursorIndexOfAsrStatus);
                        }
                        final int _tmpCloudSynced;
                        _tmpCloudSynced = _cursor.getInt(_cursorIndexOfCloudSynced);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        _item = new TranscriptEntity(_tmpId, _tmpFileName, _tmpRecordedAt, _tmpDurationSec, _tmpText, _tmpSegments, _tmpAsrEngine, _tmpAsrStatus, _tmpCloudSynced, _tmpCreatedAt);
                        // Rows are appended in cursor order, so the list keeps the query's
                        // ascending recorded_at order.
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Counts rows by exact file name.
    @Override // com.ixvono.device.data.db.TranscriptDao
    public Object countByFileName(final String fileName, final Continuation<? super Integer> $completion) {
        // Returns how many rows carry this exact file name, 0 when none do; comparison is on the
        // full string.
        final String _sql = "SELECT COUNT(*) FROM transcript WHERE file_name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, fileName);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The pooled query is released after the cursor closes, on every path out of
                    // the block.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // No type converters are needed: all ten columns map to SQLite integer or text values.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
