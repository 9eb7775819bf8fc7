/*
 * Room access to the note table: insert returns the new row id, and listByType reads notes of one
 * type.
 */
package com.ixvono.device.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface NoteDao {
    @Insert
    suspend fun insert(entity: NoteEntity): Long

    /**
     * Newest createdAt comes first, and at most limit rows are returned.
     */
    @Query("SELECT * FROM note WHERE type = :type ORDER BY createdAt DESC LIMIT :limit")
    suspend fun listByType(type: String, limit: Int): List<NoteEntity>
}
