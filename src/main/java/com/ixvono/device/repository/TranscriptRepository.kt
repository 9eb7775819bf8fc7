package com.ixvono.device.repository

import com.ixvono.device.data.db.TranscriptDao
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 今日录音转写：条数，以及交给 AI 的上下文文本。
 */
class TranscriptRepository(private val transcriptDao: TranscriptDao) {

    /** Rows recorded since the start of today, local time. */
    suspend fun countToday(): Int = transcriptDao.countSince(startOfTodaySec())

    /**
     * Today's transcripts, oldest first, one line each as "[HH:mm] text"; rows without text are
     * left out. The result is cut to at most [limit] characters, and is "" when there is none.
     */
    suspend fun buildTodayContextString(limit: Int = 8000): String {
        val zone = ZoneId.systemDefault()
        val time = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
        // The same zone sets both the start of the day and the HH:mm labels. take(limit) cuts by
        // characters, and lines run oldest first, so with 10,000 characters of lines and limit
        // 8000 the newest 2000 characters are dropped.
        return transcriptDao.getSince(startOfTodaySec(zone))
            .filter { !it.text.isNullOrBlank() }
            .joinToString("\n") { "[${time.format(Instant.ofEpochSecond(it.recordedAt))}] ${it.text!!.trim()}" }
            .take(limit)
    }

    /** recorded_at is in epoch seconds. */
    private fun startOfTodaySec(zone: ZoneId = ZoneId.systemDefault()): Long =
        LocalDate.now(zone).atStartOfDay(zone).toEpochSecond()
}
