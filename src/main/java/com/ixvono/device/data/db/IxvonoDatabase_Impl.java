/*
 * Builds the Room-backed SQLite database for two tables, transcript and note, at schema version 1.
 * createOpenHelper supplies a delegate that Room's open helper calls to create the tables, drop
 * them on destructive migration, check the on-disk schema against the expected columns and
 * indexes, and run registered callbacks on open. The invalidation tracker watches both tables so
 * queries can react to writes. Each DAO accessor lazily creates one shared implementation, guarded
 * by double-checked locking on this instance. clearAllTables empties both tables in one
 * transaction and then compacts the file.
 */
package com.ixvono.device.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IxvonoDatabase_Impl extends IxvonoDatabase {
    /**
     * Volatile so that a DAO published inside the synchronized block is seen fully built by
     * threads that read it on the unlocked fast path.
     */
    private volatile NoteDao _noteDao;
    private volatile TranscriptDao _transcriptDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 1 given to the delegate is the schema version; no migrations are returned here, so
        // any version change depends on the migration or fallback policy carried by the config.
        SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column names, types and NOT NULL flags here must match onValidateSchema exactly,
                // or opening an existing file fails validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `transcript` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_name` TEXT NOT NULL, `recorded_at` INTEGER NOT NULL, `duration_sec` INTEGER, `text` TEXT, `segments` TEXT, `asr_engine` TEXT, `asr_status` TEXT, `cloud_synced` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transcripts_recorded_at` ON `transcript` (`recorded_at`)");
                // Because this index is unique, inserting a second row with the same file_name
                // raises a constraint conflict unless the insert's conflict strategy handles it.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_transcripts_file_name` ON `transcript` (`file_name`)");
                // The note table uses camelCase column names, unlike the snake_case names of
                // transcript, and validation compares names verbatim.
                db.execSQL("CREATE TABLE IF NOT EXISTS `note` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `title` TEXT, `content` TEXT, `scopeDate` INTEGER, `createdAt` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Fixed row 42 stores the identity hash; Room compares it with the hash passed to
                // the open helper below to detect a schema mismatch on later opens.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3093c9d97143d2a15318e8d0e61b10c1')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Runs when Room falls back to destructive migration; both tables are dropped
                // before any registered callback is told.
                db.execSQL("DROP TABLE IF EXISTS `transcript`");
                db.execSQL("DROP TABLE IF EXISTS `note`");
                if (IxvonoDatabase_Impl.this.mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : IxvonoDatabase_Impl.this.mCallbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                if (IxvonoDatabase_Impl.this.mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : IxvonoDatabase_Impl.this.mCallbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and the invalidation tracker started before user
                // callbacks run, so a callback that queries finds a ready database with tracked
                // tables.
                IxvonoDatabase_Impl.this.mDatabase = db;
                IxvonoDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (IxvonoDatabase_Impl.this.mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : IxvonoDatabase_Impl.this.mCallbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes FTS sync triggers before any migration; no FTS table is declared in this
                // schema, so there is nothing of its own to remove.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected columns: the third argument is the NOT NULL flag and the fourth the
                // primary-key position, 1 for id and 0 for every other column. For example,
                // duration_sec is a nullable INTEGER, so a transcript with no duration can be
                // stored as null.
                Map<String, TableInfo.Column> _columnsTranscripts = new HashMap<>(10);
                _columnsTranscripts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsTranscripts.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 0, null, 1));
                _columnsTranscripts.put("recorded_at", new TableInfo.Column("recorded_at", "INTEGER", true, 0, null, 1));
                _columnsTranscripts.put("duration_sec", new TableInfo.Column("duration_sec", "INTEGER", false, 0, null, 1));
                _columnsTranscripts.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
                _columnsTranscripts.put("segments", new TableInfo.Column("segments", "TEXT", false, 0, null, 1));
                _columnsTranscripts.put("asr_engine", new TableInfo.Column("asr_engine", "TEXT", false, 0, null, 1));
                _columnsTranscripts.put("asr_status", new TableInfo.Column("asr_status", "TEXT", false, 0, null, 1));
                _columnsTranscripts.put("cloud_synced", new TableInfo.Column("cloud_synced", "INTEGER", true, 0, null, 1));
                _columnsTranscripts.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                Set<TableInfo.ForeignKey> _foreignKeysTranscripts = new HashSet<>(0);
                // Both index names and their uniqueness must equal those created in
                // createAllTables; renaming an index in only one place makes this table fail
                // validation.
                Set<TableInfo.Index> _indicesTranscripts = new HashSet<>(2);
                _indicesTranscripts.add(new TableInfo.Index("index_transcripts_recorded_at", false, Arrays.asList("recorded_at"), Arrays.asList("ASC")));
                _indicesTranscripts.add(new TableInfo.Index("index_transcripts_file_name", true, Arrays.asList("file_name"), Arrays.asList("ASC")));
                TableInfo _infoTranscripts = new TableInfo("transcript", _columnsTranscripts, _foreignKeysTranscripts, _indicesTranscripts);
                TableInfo _existingTranscripts = TableInfo.read(db, "transcript");
                // On mismatch the message shows the expected and the found schema. transcript is
                // checked first, so a note mismatch is reported only once transcript matches.
                if (!_infoTranscripts.equals(_existingTranscripts)) {
                    return new RoomOpenHelper.ValidationResult(false, "transcript(com.ixvono.device.data.db.TranscriptEntity).\n Expected:\n" + _infoTranscripts + "\n Found:\n" + _existingTranscripts);
                }
                Map<String, TableInfo.Column> _columnsNotes = new HashMap<>(6);
                _columnsNotes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsNotes.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                _columnsNotes.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                _columnsNotes.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
                _columnsNotes.put("scopeDate", new TableInfo.Column("scopeDate", "INTEGER", false, 0, null, 1));
                _columnsNotes.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                Set<TableInfo.ForeignKey> _foreignKeysNotes = new HashSet<>(0);
                Set<TableInfo.Index> _indicesNotes = new HashSet<>(0);
                TableInfo _infoNotes = new TableInfo("note", _columnsNotes, _foreignKeysNotes, _indicesNotes);
                TableInfo _existingNotes = TableInfo.read(db, "note");
                if (!_infoNotes.equals(_existingNotes)) {
                    return new RoomOpenHelper.ValidationResult(false, "note(com.ixvono.device.data.db.NoteEntity).\n Expected:\n" + _infoNotes + "\n Found:\n" + _existingNotes);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "3093c9d97143d2a15318e8d0e61b10c1", "e7421c0aecea7f4763b2360895beeedf");
        // The database file name comes from the config, and the config's factory decides which
        // SQLite implementation opens it.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        Map<String, String> _shadowTablesMap = new HashMap<>(0);
        Map<String, Set<String>> _viewTables = new HashMap<>(0);
        // Observers registered through Room are notified only of writes to these two table names.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "transcript", "note");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Refuses to run on the main thread because the deletes, the checkpoint and VACUUM are all
        // disk work.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Both deletes run in one transaction, so either both tables are emptied or, on
            // failure, neither is.
            _db.execSQL("DELETE FROM `transcript`");
            _db.execSQL("DELETE FROM `note`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM sit in finally and so run even if a delete failed. The
            // checkpoint moves WAL pages into the main file, and VACUUM is skipped while an outer
            // transaction is still open, since SQLite refuses VACUUM inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // Maps each DAO interface to the converter classes its implementation needs, so Room can
        // check that they were supplied.
        _typeConvertersMap.put(TranscriptDao.class, TranscriptDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(NoteDao.class, NoteDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        // Empty: this schema has no auto-migration specs and, below, no auto-migrations.
        return _autoMigrationSpecsSet;
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        List<Migration> _autoMigrations = new ArrayList<>();
        return _autoMigrations;
    }

    @Override // com.ixvono.device.data.db.IxvonoDatabase
    public TranscriptDao transcriptDao() {
        // Fast path without locking; the second null check inside the lock stops two racing
        // threads from each creating a DAO.
        if (this._transcriptDao != null) {
            return this._transcriptDao;
        }
        synchronized (this) {
            if (this._transcriptDao == null) {
                this._transcriptDao = new TranscriptDao_Impl(this);
            }
            return this._transcriptDao;
        }
    }

    @Override // com.ixvono.device.data.db.IxvonoDatabase
    public NoteDao noteDao() {
        // Same double-checked pattern as transcriptDao, locking on the same instance, so creating
        // one DAO briefly blocks creating the other.
        if (this._noteDao != null) {
            return this._noteDao;
        }
        synchronized (this) {
            if (this._noteDao == null) {
                this._noteDao = new NoteDao_Impl(this);
            }
            return this._noteDao;
        }
    }
}
