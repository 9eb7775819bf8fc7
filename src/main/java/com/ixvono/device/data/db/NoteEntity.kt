package com.ixvono.device.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A note, filtered by its `type`.
 */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val title: String? = null,
    val content: String? = null,
    @ColumnInfo(name = "scope_date") val scopeDate: Long? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
