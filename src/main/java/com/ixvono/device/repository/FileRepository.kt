package com.ixvono.device.repository

import android.content.Context
import java.io.File

/**
 * 本地已同步的文件：吊坠与手机的录音在 filesDir/sounds，眼镜的照片、录像、文档在
 * filesDir/glasses/photos|videos|documents。
 */
class FileRepository(context: Context) {

    enum class Category { RECORDINGS, PHOTOS, VIDEOS, DOCUMENTS }

    /** [lastModified] is in epoch milliseconds; [source] is "esp32" or "glass". */
    data class LocalFile(val name: String, val size: Long, val lastModified: Long, val source: String)

    private val filesDir: File = context.filesDir

    /**
     * Folder names are relative to filesDir and shared by listFiles and deleteFile, so renaming
     * one stops both from finding files already stored there.
     */
    private fun dirOf(category: Category): File = File(filesDir, when (category) {
        Category.RECORDINGS -> "sounds"
        Category.PHOTOS -> "glasses/photos"
        Category.VIDEOS -> "glasses/videos"
        Category.DOCUMENTS -> "glasses/documents"
    })

    /**
     * The category's files; unfinished downloads (".tmp") are left out, and a missing folder gives
     * an empty list. Recordings come from the pendant (or the phone), the rest from the glasses.
     */
    fun listFiles(category: Category): List<LocalFile> {
        val source = if (category == Category.RECORDINGS) "esp32" else "glass"
        // File.listFiles() returns null when the folder is missing or unreadable, and orEmpty
        // turns that into an empty list.
        return dirOf(category).listFiles().orEmpty()
            .filter { it.isFile && !it.name.endsWith(".tmp") }
            .map { LocalFile(it.name, it.length(), it.lastModified(), source) }
    }

    /** Deletes the file of that name from whichever category holds it; false when none does. */
    fun deleteFile(name: String): Boolean =
        Category.entries.map { File(dirOf(it), name) }.firstOrNull { it.isFile }?.delete() ?: false
}
