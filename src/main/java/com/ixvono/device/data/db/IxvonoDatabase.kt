package com.ixvono.device.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Per-user local Room database. Each account gets its own `yunling_<uid>`
 * database file, so cached transcripts/notes are kept apart between users sharing a
 * device.
 */
@Database(
    entities = [TranscriptEntity::class, NoteEntity::class],
    version = 1,
    exportSchema = false,
)
/**
 * Because of the destructive fallback, raising `version` without a migration drops all cached
 * transcripts and notes.
 */
abstract class IxvonoDatabase : RoomDatabase() {
    abstract fun transcriptDao(): TranscriptDao
    abstract fun noteDao(): NoteDao

    companion object {
        /**
         * A blank uid maps to "yunling_anon", so every session without a uid shares one database
         * file. A non-blank uid is used as-is in the file name.
         */
        fun nameForUser(uid: String): String = "yunling_${uid.ifBlank { "anon" }}"

        /** Open (or create) the database for the given account uid. */
        fun forUser(context: Context, uid: String): IxvonoDatabase =
            Room.databaseBuilder(context, IxvonoDatabase::class.java, nameForUser(uid))
                // A version bump wipes and recreates the database instead of migrating.
                .fallbackToDestructiveMigration()
                .build()

        /** In-memory DB for tests. */
        fun forTest(context: Context): IxvonoDatabase =
            Room.inMemoryDatabaseBuilder(context, IxvonoDatabase::class.java)
                .allowMainThreadQueries()
                .build()
    }
}
