/*
 * Checks whether a device answers over plain HTTP, pages through its file list and downloads audio
 * files into a local directory, publishing each step through a progress state flow. Every request
 * goes through clientWithNetwork, which binds the shared OkHttp clients to deviceNetwork when one
 * is set. Any response with an X-Iv header is decrypted with the caller's base64 AES key before it
 * is parsed or written. listFiles replaces the progress value outright, and downloadFile then
 * copies that value, so totalFiles from a listing survives while downloadedFiles counts up. reset
 * puts the progress back to its defaults.
 */
package com.ixvono.device.service

import android.net.Network
import com.ixvono.device.protocol.crypto.Crypto
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class SyncManager {
    companion object {
        const val TAG = "SyncManager"
        const val PAGE_SIZE = 50
        /**
         * listFiles stops after this many requests even if the device keeps reporting hasMore, so
         * anything past that point is never listed.
         */
        const val MAX_PAGES = 40 // 50*40 = 2000 files max
    }

    /**
     * Volatile so that a network set on one thread is seen by the IO-dispatcher threads that build
     * clients; null means requests use the default route.
     */
    @Volatile
    var deviceNetwork: Network? = null

    /**
     * ignoreUnknownKeys lets extra device fields through, and coerceInputValues turns nulls into
     * the declared defaults where a field has one; RemoteFile has no defaults, so an entry lacking
     * name or size fails the whole parse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * newBuilder keeps the base client's timeouts, pool and dispatcher and swaps only the socket
     * factory, so sockets open on the bound Network.
     */
    internal fun clientWithNetwork(base: OkHttpClient): OkHttpClient {
        val net = deviceNetwork ?: return base
        return base.newBuilder()
            .socketFactory(net.socketFactory)
            .build()
    }

    // 5s connect / 5s read timeout for probe
    private val statusClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    // 10s connect / 10s read timeout for file lists
    private val filesClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // 10s connect / 120s read timeout for audio download
    internal val audioClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    @Serializable data class RemoteFile(val name: String, val size: Long)

    /**
     * With these defaults, a body that omits hasMore is treated as the last page.
     */
    @Serializable data class FilesResponse(
        val files: List<RemoteFile> = emptyList(),
        val total: Int = 0,
        val offset: Int = 0,
        val limit: Int = 50,
        val hasMore: Boolean = false
    )

    enum class SyncState { IDLE, PROBING, LISTING, DOWNLOADING, COMPLETE, ERROR }

    data class SyncProgress(
        val state: SyncState = SyncState.IDLE,
        val totalFiles: Int = 0,
        val downloadedFiles: Int = 0,
        val currentFile: String = "",
        val currentBytes: Long = 0L,
        val currentTotal: Long = 0L,
        val error: String? = null
    )

    internal val _progress = MutableStateFlow(SyncProgress())
    val progress: StateFlow<SyncProgress> = _progress.asStateFlow()

    /**
     * Reads value, applies block and writes the result as two plain steps, with no compare-and-set
     * retry.
     */
    internal fun <T> MutableStateFlow<T>.update(block: (T) -> T) {
        value = block(value)
    }

    /**
     * Probe device connectivity: GET /status with 5s timeout.
     */
    suspend fun probeStatus(host: String = Esp32SyncOrchestrator.AP_IP, port: Int = Esp32SyncOrchestrator.AP_PORT): Boolean =
        withContext(Dispatchers.IO) {
            // A non-2xx status, a 5 s timeout or any other exception all yield false; use closes
            // the response either way.
            try {
                val client = clientWithNetwork(statusClient)
                val req = Request.Builder().url("http://$host:$port/status").build()
                client.newCall(req).execute().use { resp ->
                    resp.isSuccessful
                }
            } catch (e: Exception) {
                AppLogger.d(TAG, "probe failed: ${e.message}")
                false
            }
        }

    /**
     * List files on device: GET /files with pagination.
     */
    @Suppress("DEPRECATION")
    suspend fun listFiles(
        host: String = Esp32SyncOrchestrator.AP_IP,
        port: Int = Esp32SyncOrchestrator.AP_PORT,
        aesKeyB64: String
    ): List<RemoteFile> = withContext(Dispatchers.IO) {
        // The whole value is replaced, so downloadedFiles and any earlier error are cleared when a
        // listing starts.
        _progress.value = SyncProgress(state = SyncState.LISTING)
        val allFiles = mutableListOf<RemoteFile>()
        var offset = 0

        // offset grows by PAGE_SIZE and not by the count returned: page 1 asks offset=0, page 2
        // offset=50, page 3 offset=100.
        for (page in 1..MAX_PAGES) {
            val url = "http://$host:$port/files?limit=$PAGE_SIZE&offset=$offset"
            val client = clientWithNetwork(filesClient)
            val respBytes = httpGet(url, client, aesKeyB64)
            // A failed page ends the loop but keeps the files already gathered, so the caller gets
            // a partial list and not an error.
            if (respBytes == null) {
                AppLogger.w(TAG, "listFiles page $page failed, stopping")
                break
            }
            val body = String(respBytes, Charsets.UTF_8)

            try {
                val parsed = json.decodeFromString<FilesResponse>(body)
                allFiles.addAll(parsed.files)
                // An empty page also stops the loop, even if the device still claims hasMore.
                if (!parsed.hasMore || parsed.files.isEmpty()) break
                offset += PAGE_SIZE
            } catch (e: Exception) {
                // Fall back to a plain array format
                try {
                    // A plain JSON array is taken as the complete list, so no further pages are
                    // requested; if this parse fails too, the first exception's message is logged.
                    val files = json.decodeFromString<List<RemoteFile>>(body)
                    allFiles.addAll(files)
                    break
                } catch (_: Exception) {
                    AppLogger.w(TAG, "listFiles parse failed: ${e.message}")
                    break
                }
            }
        }

        // State returns to IDLE with totalFiles set to the gathered count.
        _progress.value = SyncProgress(state = SyncState.IDLE, totalFiles = allFiles.size)
        AppLogger.i(TAG, "listFiles: ${allFiles.size} files")
        allFiles
    }

    /**
     * Download an audio file with resume support.
     *
     * Partial download cleanup, CRC32 check and RIFF validation.
     * Returns the downloaded file, or null on failure.
     */
    @Suppress("DEPRECATION")
    suspend fun downloadFile(
        fileName: String,
        host: String = Esp32SyncOrchestrator.AP_IP,
        port: Int = Esp32SyncOrchestrator.AP_PORT,
        aesKeyB64: String,
        outputDir: File,
        resumeOffset: Long = 0L
    ): File? = withContext(Dispatchers.IO) {
        // Leading slashes are dropped and inner ones become underscores, so "/rec/a.wav" is saved
        // as "rec_a.wav"; the unaltered name is still sent to the device.
        val safeName = fileName.trimStart('/').replace("/", "_")
        val outFile = File(outputDir, safeName)
        val tmpFile = File(outputDir, "$safeName.tmp")

        _progress.update {
            it.copy(
                state = SyncState.DOWNLOADING,
                currentFile = fileName,
                currentBytes = resumeOffset
            )
        }

        try {
            // URLEncoder uses form encoding, so a space in the name is sent as '+'.
            val url = "http://$host:$port/audio?name=${java.net.URLEncoder.encode(fileName, "UTF-8")}"
            val reqBuilder = Request.Builder().url(url)

            // Range is only requested when a temp file from an earlier attempt exists.
            if (resumeOffset > 0 && tmpFile.exists()) {
                reqBuilder.header("Range", "bytes=$resumeOffset-")
            }

            val resp = clientWithNetwork(audioClient).newCall(reqBuilder.build()).execute()

            if (!resp.isSuccessful) {
                AppLogger.w(TAG, "download $fileName: HTTP ${resp.code}")
                _progress.update { it.copy(state = SyncState.ERROR, error = "HTTP ${resp.code}") }
                resp.close()
                return@withContext null
            }

            val ivB64 = resp.header("X-Iv")
            val crc32Expected = resp.header("X-Crc32")

            val body = resp.body ?: return@withContext null
            // The whole body is buffered in memory, so currentBytes is not advanced during the
            // transfer.
            var bytes = body.bytes()

            if (!ivB64.isNullOrEmpty()) {
                // Decryption runs before the CRC check, so the expected CRC is compared against
                // the decrypted bytes.
                bytes = Crypto.decryptAesGcmB64(bytes, aesKeyB64, ivB64)
            }

            // CRC32 verification
            if (!crc32Expected.isNullOrEmpty()) {
                val actualCrc = Crypto.crc32Hex(bytes)
                if (!actualCrc.equals(crc32Expected, ignoreCase = true)) {
                    AppLogger.w(TAG, "CRC32 mismatch for $fileName: expected=$crc32Expected actual=$actualCrc")
                    // The retry passes offset 0, so it cannot take this branch again; a resumed
                    // download is retried in full at most once.
                    if (resumeOffset > 0) {
                        // Partial corruption — delete and retry full
                        tmpFile.delete()
                        return@withContext downloadFile(fileName, host, port, aesKeyB64, outputDir, 0)
                    }
                    _progress.update { it.copy(state = SyncState.ERROR, error = "CRC32 mismatch") }
                    return@withContext null
                }
            }

            // RIFF header validation; only a download from the start carries the header
            if (resumeOffset == 0L && bytes.size >= 4) {
                // Only the first four bytes are compared, and a body shorter than four bytes skips
                // this check.
                val riff = String(bytes, 0, 4, Charsets.US_ASCII)
                if (riff != "RIFF") {
                    AppLogger.w(TAG, "bad RIFF header for $fileName: $riff")
                    tmpFile.delete()
                    _progress.update { it.copy(state = SyncState.ERROR, error = "bad RIFF header") }
                    return@withContext null
                }
            }

            // Write to tmp: at resumeOffset when resuming, otherwise from the start
            if (resumeOffset > 0) {
                // seek keeps the bytes already in the temp file before resumeOffset and overwrites
                // or extends from there.
                java.io.RandomAccessFile(tmpFile, "rw").use { raf ->
                    raf.seek(resumeOffset)
                    raf.write(bytes)
                }
            } else {
                // FileOutputStream truncates any existing temp file before writing.
                FileOutputStream(tmpFile).use { it.write(bytes) }
            }

            // Rename tmp → final
            tmpFile.renameTo(outFile)

            AppLogger.i(TAG, "downloaded $fileName: ${outFile.length()} bytes")
            // On success the per-file fields are cleared and the count is incremented, while the
            // state stays DOWNLOADING.
            _progress.update {
                it.copy(
                    downloadedFiles = it.downloadedFiles + 1,
                    currentFile = "",
                    currentBytes = 0L,
                    currentTotal = 0L
                )
            }
            outFile
        } catch (e: Exception) {
            // Decryption errors land here as well, setting ERROR with the exception message and
            // returning null.
            AppLogger.e(TAG, "download $fileName failed: ${e.message}")
            _progress.update { it.copy(state = SyncState.ERROR, error = e.message) }
            null
        }
    }

    /**
     * Generic HTTP GET with decryption.
     */
    private fun httpGet(
        url: String,
        client: OkHttpClient,
        aesKeyB64: String
    ): ByteArray? {
        // Blocking call that relies on the caller's IO context. The return null inside use leaves
        // httpGet, and use still closes the response.
        val req = Request.Builder().url(url).build()
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    AppLogger.w(TAG, "httpGet $url → HTTP ${resp.code}")
                    return null
                }
                val body = resp.body ?: return null
                var bytes = body.bytes()

                val ivB64 = resp.header("X-Iv")
                if (!ivB64.isNullOrEmpty()) {
                    bytes = Crypto.decryptAesGcmB64(bytes, aesKeyB64, ivB64)
                }
                bytes
            }
        } catch (e: Exception) {
            // Network and decryption failures are both reduced to null, which listFiles treats as
            // the end of paging.
            AppLogger.w(TAG, "httpGet $url: ${e.message}")
            null
        }
    }

    /**
     * Restores IDLE with zero counts and no error.
     */
    fun reset() { _progress.value = SyncProgress() }
}
