package com.ixvono.device.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A note, filtered by its `type`.
 */
@Entity(tableName = "note")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val title: String? = null,
    val content: String? = null,
    val scopeDate: Long? = null,
    val createdAt: Long,
)
