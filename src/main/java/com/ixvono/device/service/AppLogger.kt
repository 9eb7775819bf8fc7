/*
 * Writes each log call to Android Log and, once init has chosen a file, appends it with a
 * timestamp, level and tag to logs/app.log under the given directory. Appends and readLog both
 * lock the object, so a read never sees a line half-written by this logger.
 */
package com.ixvono.device.service

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 应用日志：写 Android Log，同时追加到 filesDir/logs/app.log（系统设置的日志卡片读取）。
 * [init] 之前的日志只进 Android Log。
 */
object AppLogger {
    /** 超过此大小时，下次 [init] 清空重写。 */
    private const val MAX_BYTES = 1L shl 20

    /**
     * Volatile so every thread sees the file set by init; while null, append drops the file
     * output.
     */
    @Volatile private var logFile: File? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(filesDir: File) {
        val f = File(filesDir, "logs/app.log")
        f.parentFile?.mkdirs()
        // Size is checked only here: a file of 1 shl 20 = 1,048,576 bytes is kept, one byte more
        // is deleted and the next append starts a new file.
        if (f.length() > MAX_BYTES) f.delete()
        logFile = f
    }

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
        append("D", tag, message, throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        Log.i(tag, message, throwable)
        append("I", tag, message, throwable)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
        append("W", tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        append("E", tag, message, throwable)
    }

    /** 日志文件全文；尚未初始化或没有日志时为空串。 */
    fun readLog(): String = synchronized(this) {
        logFile?.takeIf { it.exists() }?.readText().orEmpty()
    }

    @Synchronized
    private fun append(level: String, tag: String, message: String, throwable: Throwable?) {
        val f = logFile ?: return
        // When a throwable is given, its stack trace follows the line.
        val line = "${timeFormat.format(Date())} $level/$tag: $message\n" +
            (throwable?.stackTraceToString() ?: "")
        // A failed write is swallowed so it does not reach the caller.
        try { f.appendText(line) } catch (_: Exception) { }
    }
}
