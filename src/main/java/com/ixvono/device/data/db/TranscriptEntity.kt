package com.ixvono.device.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A transcript row; `fileName` is unique per row. `cloud_synced` flags whether
 * the row has been synced to the cloud.
 */
@Entity(
    tableName = "transcript",
    indices = [Index(value = ["file_name"], unique = true)],
)
/**
 * The unique file_name index is what lets insertOrIgnore skip duplicates. cloudSynced 0 means the
 * row is still pending upload, and any other value keeps it out of listPendingCloudSync.
 */
data class TranscriptEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "file_name") val fileName: String,
    @ColumnInfo(name = "recorded_at") val recordedAt: Long, // epoch seconds
    @ColumnInfo(name = "duration_sec") val durationSec: Int? = null,
    val text: String? = null,
    val segments: String? = null,
    @ColumnInfo(name = "asr_engine") val asrEngine: String? = null,
    @ColumnInfo(name = "asr_status") val asrStatus: String? = null,
    @ColumnInfo(name = "cloud_synced") val cloudSynced: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
