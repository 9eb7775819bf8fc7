package com.ixvono.device.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TranscriptDao {
    /**
     * Room matches the row by primary key `id`, so pass an entity that was read from the database.
     * A default id of 0 matches no row, and nothing is updated.
     */
    @Update
    suspend fun update(entity: TranscriptEntity)

    /**
     * The unique index on file_name means there is at most one match. Returns null when there is
     * none.
     */
    @Query("SELECT * FROM transcript WHERE file_name = :fileName LIMIT 1")
    suspend fun getByFileName(fileName: String): TranscriptEntity?

    @Query("SELECT * FROM transcript WHERE recorded_at >= :startSec ORDER BY recorded_at ASC")
    suspend fun getSince(startSec: Long): List<TranscriptEntity>

    /**
     * `startSec` is in epoch seconds and the bound is inclusive, the same as getSince.
     */
    @Query("SELECT COUNT(*) FROM transcript WHERE recorded_at >= :startSec")
    suspend fun countSince(startSec: Long): Int

    /** The `limit` most recent rows, ascending recorded_at. */
    @Query("SELECT * FROM (SELECT * FROM transcript ORDER BY recorded_at DESC LIMIT :limit) ORDER BY recorded_at ASC")
    suspend fun getRecent(limit: Int): List<TranscriptEntity>

    /**
     * `file_name` is unique, so inserting a row whose file name already exists is
     * ignored and returns -1; otherwise the new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOrIgnore(entity: TranscriptEntity): Long

    /**
     * Setting 1 removes the row from listPendingCloudSync, which selects only rows where
     * cloud_synced = 0. An unknown file name changes nothing.
     */
    @Query("UPDATE transcript SET cloud_synced = :synced WHERE file_name = :fileName")
    suspend fun setCloudSynced(fileName: String, synced: Int)

    /** Unsynced rows with text and status NotAudio, oldest-first. */
    @Query("SELECT * FROM transcript WHERE cloud_synced = 0 AND asr_status = 'NotAudio' AND text IS NOT NULL ORDER BY recorded_at ASC LIMIT :limit")
    suspend fun listPendingCloudSync(limit: Int): List<TranscriptEntity>

    @Query("DELETE FROM transcript WHERE file_name = :fileName")
    suspend fun deleteByFileName(fileName: String)

    /**
     * The unique index means this returns only 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM transcript WHERE file_name = :fileName")
    suspend fun countByFileName(fileName: String): Int
}
