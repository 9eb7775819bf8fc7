/*
 * Backs a file-browser screen that lists locally stored recordings, photos, videos and documents
 * grouped by day, and runs syncing from two Bluetooth devices, a pendant (ESP32) and glasses.
 * Screen data lives in one immutable UiState published through a StateFlow, and this class changes
 * it through _uiState.update with copy. The init block collects both BLE connection states and
 * both sync orchestrator states. Connecting a device triggers file-count probes, a cache reset and
 * a reload, and may start one automatic sync. File lists are read on the IO dispatcher, grouped
 * into DateGroup entries and kept per tab in cache until a pendant connect or a delete clears it.
 * triggerSync syncs the devices one after the other and records the sync time only when no step
 * failed.
 */
package com.ixvono.device.ui.pages.datacenter

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.protocol.glass.Ac55Command
import com.ixvono.device.protocol.glass.Ac55Frame
import com.ixvono.device.repository.FileRepository
import com.ixvono.device.repository.FileRepository.Category
import com.ixvono.device.service.AppLogger
import com.ixvono.device.service.Esp32SyncOrchestrator
import com.ixvono.device.service.GlassSyncOrchestrator
import com.ixvono.device.service.SyncReminderReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class DataCenterViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast makes construction throw ClassCastException if the Application is not an IxvonoApp;
     * the BLE managers, orchestrators, preferences and database are all reached through it.
     */
    internal val appCtx = app as IxvonoApp
    /**
     * One repository instance is shared by listing, counting, the unsynced hint and deletion.
     */
    private val fileRepo = FileRepository(appCtx)

    // ── 数据类型 ──────────────────────────────────────────────────

    data class CatInfo(
        val key: String,
        val icon: String,
        val label: String,
        var count: Int = 0
    )

    /**
     * One row in a date group. ts is in milliseconds, and 0 makes grouping fall back to a date
     * taken from the name. size is 0 for recordings known only from the transcript database.
     * duration is in seconds for recordings and 0 for other categories.
     */
    data class FileItem(
        val name: String,
        val size: Long,
        val ts: Long,
        val sourceLabel: String,
        val transcribed: Boolean,
        val duration: Int
    )

    /**
     * date is the yyyy-MM-dd grouping key (or 未知日期) and also the sort key. open is a var so
     * groupByDate can collapse groups after sorting, while toggleFolder changes it through copy,
     * so cached groups keep their original state.
     */
    data class DateGroup(
        val date: String,
        val dateDisplay: String,
        var open: Boolean,
        val files: List<FileItem>,
        val totalSize: Long
    )

    /**
     * Default categories start at count 0 until updateCounts runs. Each key, upper-cased, must
     * equal a FileRepository.Category name to be counted, and activeTab uses the same keys.
     */
    data class UiState(
        val categories: List<CatInfo> = listOf(
            CatInfo("recordings", "🎙️", "录音", 0),
            CatInfo("photos", "📷", "图片", 0),
            CatInfo("videos", "🎬", "录像", 0),
            CatInfo("documents", "📄", "文档", 0),
        ),
        val activeTab: String = "recordings",
        val dateGroups: List<DateGroup> = emptyList(),
        val loading: Boolean = true,

        // 设备状态
        val esp32Connected: Boolean = false,
        val esp32Connecting: Boolean = false,
        val glassConnected: Boolean = false,
        val glassConnecting: Boolean = false,
        val glassBattery: String = "—",

        // 同步
        val espSyncing: Boolean = false,
        val glassSyncing: Boolean = false,
        val syncPhase: String = "",
        val syncProgress: Float = 0f,
        val syncMsg: String = "",
        val unsyncedHint: String = "",

        // 播放
        val playingName: String? = null,

        // 眼镜远程文件总数（-1=未查询）
        val glassDeviceTotal: Int = -1
    )

    // ── State ─────────────────────────────────────────────────────

    internal val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Maps a tab key to its last loaded groups. loadTab serves a hit without reading disk, so a
     * list only refreshes after the whole map is cleared, which happens when the pendant connects
     * or a file is deleted.
     */
    internal val cache = mutableMapOf<String, List<DateGroup>>()

    // espDeviceTotal: -1=未查询, 0=无文件或未连接, N=ESP32 实际文件数
    internal var espDeviceTotal = -1
    // 自动同步只触发一次
    internal var autoSyncTriggered = false

    // ── 初始化 ────────────────────────────────────────────────────

    init {
        // 监听 BLE 状态
        viewModelScope.launch {
            // combine emits on every emission of either state, even when the combined flag is
            // unchanged, so the collector can run repeatedly; the autoSyncTriggered check keeps it
            // to one sync.
            combine(
                appCtx.esp32Ble.state,
                appCtx.glassBle.state
            ) { e, g -> e == BleManager.State.CONNECTED || g == BleManager.State.CONNECTED }
                .collect { anyConnected ->
                    // 自动同步：设备连接后若距上次同步超 24h 则触发
                    if (anyConnected && shouldAutoSync() && !autoSyncTriggered) {
                        // The flag is set before triggerSync launches, so later emissions cannot
                        // start a second run. It is never reset, so auto-sync happens at most once
                        // per ViewModel.
                        autoSyncTriggered = true
                        triggerSync()
                    }
                }
        }
        // 当 ESP32 连接后探测文件数并刷新文件列表
        viewModelScope.launch {
            appCtx.esp32Ble.state.collect { s ->
                onEspState(s)
            }
        }
        // 当眼镜连接后，探测文件数
        viewModelScope.launch {
            appCtx.glassBle.state.collect { s ->
                onGlassState(s)
            }
        }
        // 同步状态变化时刷新
        viewModelScope.launch {
            // Collecting a StateFlow never completes, so each stream needs its own coroutine; each
            // orchestrator stream is handed to a collector object built with this ViewModel.
            appCtx.esp32SyncOrchestrator.state.collect(EspSyncCollector(this@DataCenterViewModel))
        }
        viewModelScope.launch {
            appCtx.glassSyncOrchestrator.state.collect(GlassSyncCollector(this@DataCenterViewModel))
        }
        // loadTab launches its own coroutine, so this call returns at once; the block below calls
        // it again and then builds the hint, and each call checks the cache first.
        loadTab()
        // 首次加载：重新读取文件列表并刷新同步提示
        viewModelScope.launch {
            loadTab()
            updateUnsyncedHint()
        }
    }

    // ── Tab 切换 ──────────────────────────────────────────────────

    fun switchTab(key: String) {
        // Re-selecting the current tab does nothing, so no reload or glass probe happens.
        if (_uiState.value.activeTab == key) return
        _uiState.update { it.copy(activeTab = key) }
        loadTab()
        // 切换 Tab 时也刷新眼镜文件数
        if (_uiState.value.glassConnected) {
            probeGlassFileStats()
        }
    }

    // ── 加载文件列表 ──────────────────────────────────────────────

    fun loadTab() {
        // The tab is read before launching, so the coroutine loads the tab that was active at call
        // time even if activeTab changes meanwhile.
        val tab = _uiState.value.activeTab
        viewModelScope.launch {
            // 缓存优先
            cache[tab]?.let { groups ->
                _uiState.update { it.copy(dateGroups = groups, loading = false) }
                // A cache hit ends here without refreshing counts, the hint or the glass probe.
                return@launch
            }
            _uiState.update { it.copy(loading = true) }
            try {
                // A failure anywhere in this block, including fetchFiles, leaves cache unchanged
                // and only clears the loading flag, so dateGroups keep whatever list was shown
                // before.
                val groups = fetchFiles(tab)
                cache[tab] = groups
                // updateCounts launches its own coroutine, so counts may arrive after the groups,
                // while updateUnsyncedHint is awaited here.
                updateCounts()
                updateUnsyncedHint()
                // Probe glass file count alongside tab loading (if already connected)
                if (_uiState.value.glassConnected) {
                    probeGlassFileStats()
                }
                // A load that ends after the user switched tab leaves the shown list alone.
                _uiState.update { if (it.activeTab == tab) it.copy(dateGroups = groups, loading = false) else it }
            } catch (_: Exception) {
                _uiState.update { it.copy(loading = false) }
            }
        }
    }

    // ── 文件读取（IO 线程）────────────────────────────────────────

    private suspend fun fetchFiles(tab: String): List<DateGroup> = withContext(Dispatchers.IO) {
        val items = mutableListOf<FileItem>()

        // Tab keys are matched to Category names ignoring case; an unknown key falls back to
        // RECORDINGS rather than failing.
        val cat = Category.entries.firstOrNull {
            it.name.equals(tab, ignoreCase = true)
        } ?: Category.RECORDINGS

        fileRepo.listFiles(cat).forEach { f ->
            val ts = f.lastModified
            val dur = if (cat == Category.RECORDINGS) {
                // Duration comes from file size: subtract 44, divide by 32000 with integer
                // division, then raise to at least 1. For example, 320044 bytes gives 10, and any
                // file under 64044 bytes gives 1.
                maxOf(1, ((f.size - 44) / 32000).toInt())
            } else 0
            val transcribed = try {
                // One database lookup runs per file; a missing transcript, empty text or any
                // exception counts as not transcribed.
                val t = appCtx.database.transcriptDao().getByFileName(f.name)
                t != null && !t.text.isNullOrEmpty()
            } catch (_: Exception) { false }
            items.add(FileItem(
                name = f.name,
                size = f.size,
                ts = ts,
                sourceLabel = if (f.source == "glass") "眼镜" else "ESP32",
                transcribed = transcribed,
                duration = dur,
            ))
        }

        // 录音：补充数据库中有记录但本地列表中没有的文件
        if (cat == Category.RECORDINGS) {
            try {
                // Only the rows returned by getRecent(200) are checked, so database-only
                // recordings outside that set do not appear.
                val transcripts = appCtx.database.transcriptDao().getRecent(200)
                transcripts.forEach { t ->
                    val name = t.fileName
                    // A transcript matches a listed file when the names are equal or the listed
                    // name ends in "/" plus the transcript name. Unmatched entries are added with
                    // size 0 and recordedAt times 1000 as ts, so a recordedAt of 0 sends them to
                    // name-based dating.
                    if (items.none { it.name == name || it.name.endsWith("/$name") }) {
                        val dur = t.durationSec ?: 0
                        items.add(FileItem(
                            name = name,
                            size = 0L,
                            ts = (t.recordedAt) * 1000L,
                            sourceLabel = "ESP32",
                            transcribed = !t.text.isNullOrEmpty(),
                            duration = dur,
                        ))
                    }
                }
            } catch (_: Exception) { }
        }

        groupByDate(items)
    }

    // ── 日期分组 ──────────────────────────────────────────────────

    private fun groupByDate(files: List<FileItem>): List<DateGroup> {
        // The linked map keeps first-seen order per date, but the final order comes from
        // sortedByDescending below.
        val map = linkedMapOf<String, MutableList<FileItem>>()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // Files with ts 0 or less are dated from their name instead.
        files.forEach { f ->
            val date = if (f.ts > 0) sdf.format(Date(f.ts)) else extractDate(f.name)
            map.getOrPut(date) { mutableListOf() }.add(f)
        }

        // Sorting compares date strings. yyyy-MM-dd strings sort in the same order as the days
        // they name, and 未知日期 compares higher than any digit string, so its group comes first in
        // descending order and becomes the open one.
        return map.entries
            .map { (date, list) ->
                DateGroup(
                    date = date,
                    dateDisplay = fmtDate(date),
                    open = true,
                    files = list,
                    totalSize = list.sumOf { it.size },
                )
            }
            .sortedByDescending { it.date }
            .also { groups ->
                // 只有第一组默认展开
                for (i in 1 until groups.size) {
                    // This mutates the DateGroup objects that are also stored in cache, so every
                    // group but the first starts collapsed whenever the list is shown.
                    groups[i].open = false
                }
            }
    }

    private fun extractDate(name: String): String {
        // Takes the first run of eight digits anywhere in the name and splits it 4-2-2 without
        // checking that it is a real date; a name with no such run gets 未知日期.
        val m = Regex("(\\d{4})(\\d{2})(\\d{2})").find(name) ?: return "未知日期"
        val g = m.groupValues
        return "${g[1]}-${g[2]}-${g[3]}"
    }

    private fun fmtDate(ds: String): String {
        if (ds == "未知日期") return ds
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val today = sdf.format(Date())
        // Yesterday is exactly 24 hours before now, formatted in the default time zone like today.
        val yesterday = sdf.format(Date(System.currentTimeMillis() - 86400000))
        val p = ds.split("-")
        if (p.size != 3) return ds
        // Only today or yesterday get a prefix; other dates show just the year, month and day
        // parts. Strings that do not split into three parts were already returned unchanged above.
        val pre = when (ds) { today -> "今天 · "; yesterday -> "昨天 · "; else -> "" }
        return "$pre${p[0]}年${p[1]}月${p[2]}日"
    }

    // ── 统计 ──────────────────────────────────────────────────────

    internal fun updateCounts() {
        viewModelScope.launch {
            val cats = _uiState.value.categories.toMutableList()
            for (i in cats.indices) {
                val cat = cats[i]
                // Category keys are upper-cased and compared exactly with enum names; a category
                // without a matching enum keeps its old count.
                val key = cat.key.uppercase()
                val catEnum = Category.entries.firstOrNull { it.name == key } ?: continue
                try {
                    // Each category's files are listed again just to count them; a failure keeps
                    // that category's previous count.
                    cats[i] = cat.copy(count = fileRepo.listFiles(catEnum).size)
                } catch (e: Exception) { }
            }
            _uiState.update { it.copy(categories = cats) }
        }
    }

    // ── 展开/收起 ─────────────────────────────────────────────────

    fun toggleFolder(date: String) {
        // Produces new DateGroup copies, so toggling affects only the shown list; cached groups
        // and a reload restore the default open state.
        _uiState.update { state ->
            state.copy(dateGroups = state.dateGroups.map { g ->
                if (g.date == date) g.copy(open = !g.open) else g
            })
        }
    }

    // ── 同步 ──────────────────────────────────────────────────────

    fun triggerSync() {
        viewModelScope.launch {
            // ① Disconnect any existing Pendant AP connection first
            _uiState.update { it.copy(syncPhase = "准备", syncProgress = 0f, syncMsg = "断开旧连接...") }
            // If the phone is on this access point, Wi-Fi is disconnected and the flow waits 2
            // seconds before any BLE work. Errors from the disconnect call are ignored.
            if (appCtx.wifiConnector.isApConnected("DH-TwI-591188")) {
                try { (appCtx.getSystemService(Context.WIFI_SERVICE) as WifiManager).disconnect() } catch (_: Exception) {}
                delay(2000)
            }
            // Also send WIFI_OTA (0) to the glass if connected
            if (appCtx.glassBle.state.value == BleManager.State.CONNECTED) {
                // Sent only when the glasses are already connected at this point; any send error
                // is ignored.
                try { appCtx.glassBle.sendCmd(Ac55Command.WIFI_OTA, 0x00) } catch (_: Exception) {}
            }

            // ② Connect BLE for both devices
            val espOk = ensureEsp32Connected()
            // Connections are tried one after the other, so with neither device connected this
            // step can take about 30 seconds.
            val glassOk = ensureGlassConnected()

            // The run stops only when both connections fail. The error phase and message stay
            // shown because the final reset below is skipped.
            if (!espOk && !glassOk) {
                _uiState.update { it.copy(espSyncing = false, syncPhase = "错误", syncMsg = "设备连接失败") }
                return@launch
            }

            // Set when a sync this run ends in an error or times out; then no sync time is recorded.
            var failed = false
            // ③ Sync ESP32 first
            if (espOk) {
                _uiState.update { it.copy(espSyncing = true, glassSyncing = false, syncPhase = "吊坠", syncProgress = 0f, syncMsg = "启动同步...") }
                appCtx.esp32SyncOrchestrator.startSync()
                // Wait for ESP32 sync to complete
                try {
                    // The wait lasts up to 10 minutes for Done or Error. If the timeout runs out,
                    // the sync counts as failed and the flow moves on to the glass step.
                    withTimeout(600_000L) {
                        // Waits for the first orchestrator state accepted by isEsp32SyncFinished,
                        // and only an ERROR phase marks the run failed. A timeout throws inside
                        // withTimeout and is caught below.
                        if (appCtx.esp32SyncOrchestrator.state.first(::isEsp32SyncFinished).phase == Esp32SyncOrchestrator.Phase.ERROR) failed = true
                    }
                } catch (_: Exception) { failed = true }
                // Cleared whether the sync finished, failed or timed out, followed by a fixed
                // 2-second pause before the glass step.
                _uiState.update { it.copy(espSyncing = false) }
                delay(2000) // cool-down
            }

            // ④ Sync Glass
            if (glassOk) {
                _uiState.update { it.copy(glassSyncing = true, syncPhase = "眼镜", syncProgress = 0f, syncMsg = "启动同步...") }
                appCtx.glassSyncOrchestrator.startSync()
                // Wait for glass sync to complete
                try {
                    withTimeout(600_000L) {
                        // Follows the same rule as the pendant step. The failed flag is shared, so
                        // an earlier pendant failure still blocks recording the sync time.
                        if (appCtx.glassSyncOrchestrator.state.first(::isGlassSyncFinished).phase == GlassSyncOrchestrator.Phase.ERROR) failed = true
                    }
                } catch (_: Exception) { failed = true }
            }

            // ⑤ Mark sync completed
            if (!failed) markSyncCompleted()
            // Resets the phase, progress and message; espSyncing was already cleared after the
            // pendant step. A run where one device could not connect but the other synced without
            // error still records the sync time.
            _uiState.update { it.copy(glassSyncing = false, syncPhase = "", syncProgress = 0f, syncMsg = "") }
        }
    }

    private suspend fun ensureEsp32Connected(): Boolean {
        // An already connected device returns at once without scanning.
        if (appCtx.esp32Ble.state.value == BleManager.State.CONNECTED) return true
        AppLogger.i("DataCenter", "自动连接 ESP32...")
        try {
            // Each device found by the scan is passed to connect. The wait below ends on the first
            // CONNECTED state or after 15 seconds, and a timeout or any other exception returns
            // false.
            appCtx.esp32Ble.startScan({ device -> appCtx.esp32Ble.connect(device) }, {})
            withTimeout(15_000L) {
                appCtx.esp32Ble.state.first { it == BleManager.State.CONNECTED }
            }
            AppLogger.i("DataCenter", "ESP32 已连接")
            return true
        } catch (e: Exception) {
            AppLogger.w("DataCenter", "ESP32 连接失败: ${e.message}")
            return false
        }
    }

    private suspend fun ensureGlassConnected(): Boolean {
        // Mirrors ensureEsp32Connected for the glasses, with the same 15-second limit.
        if (appCtx.glassBle.state.value == BleManager.State.CONNECTED) return true
        AppLogger.i("DataCenter", "自动连接眼镜...")
        try {
            appCtx.glassBle.startScan({ device -> appCtx.glassBle.connect(device) }, {})
            withTimeout(15_000L) {
                appCtx.glassBle.state.first { it == BleManager.State.CONNECTED }
            }
            AppLogger.i("DataCenter", "眼镜已连接")
            return true
        } catch (e: Exception) {
            AppLogger.w("DataCenter", "眼镜连接失败: ${e.message}")
            return false
        }
    }

    fun cancelSync() {
        // Only asks both orchestrators to cancel. A running triggerSync keeps waiting until each
        // orchestrator reaches a state its finished check accepts, or until the timeout.
        appCtx.esp32SyncOrchestrator.cancel()
        appCtx.glassSyncOrchestrator.cancel()
    }

    /** Returns true if last sync was >= 24h ago. */
    internal suspend fun shouldAutoSync(): Boolean {
        val lastStr = appCtx.prefsManager.getString("last_sync_time", "0")
        val lastSync = lastStr.toLongOrNull() ?: 0L
        // A missing, zero or unparsable value all read as 0, so auto-sync never runs before a
        // first completed sync.
        if (lastSync == 0L) return false // never synced
        val elapsed = System.currentTimeMillis() - lastSync
        // Integer division drops partial hours: 23 h 59 min gives 23 and returns false, while 24 h
        // gives true. A clock set back makes elapsed negative and also returns false.
        return elapsed / 3_600_000L >= 24L
    }

    /** Mark sync completed + reschedule 24h reminder. */
    private suspend fun markSyncCompleted() {
        val now = System.currentTimeMillis()
        // Stored as a millisecond string under the key shouldAutoSync reads.
        appCtx.prefsManager.putString("last_sync_time", now.toString())
        // Also mirror to SharedPreferences
        val prefs = appCtx.getSharedPreferences("ixvono_sync", Context.MODE_PRIVATE)
        // The same time is also written as a long to the ixvono_sync SharedPreferences file, and
        // apply writes it asynchronously.
        prefs.edit().putLong("last_sync_time", now).apply()
        // Reschedule 24h reminder
        SyncReminderReceiver.schedule24h(appCtx)
    }

    // ── 全局状态监听 ──────────────────────────────────────────────

    private suspend fun onEspState(state: BleManager.State) {
        // The previous value comes from UI state, so only a change from not connected to connected
        // counts as a fresh connection; repeated CONNECTED emissions do nothing.
        val connected = state == BleManager.State.CONNECTED
        val was = _uiState.value.esp32Connected
        _uiState.update { it.copy(esp32Connected = connected) }
        if (connected && !was) {
            // ESP32 刚连接 → 探测 pendant 文件数 + 刷新文件列表
            probeFileStats()
            // The cached lists are dropped so the reload reads the files from disk.
            cache.clear()
            viewModelScope.launch {
                loadTab()
                updateUnsyncedHint()
            }
        } else if (!connected) {
            // Any state other than CONNECTED sets the pendant total to 0, so the hint then shows 0
            // rather than -. -1 lasts only until the first such state or a successful probe.
            espDeviceTotal = 0 // 设备断开，重置为 0
            updateUnsyncedHint()
        }
    }

    private suspend fun onGlassState(state: BleManager.State) {
        val connected = state == BleManager.State.CONNECTED
        val was = _uiState.value.glassConnected
        // On any non-connected state the glass total goes back to -1, unlike the pendant's 0, so
        // the hint shows - for the glasses.
        _uiState.update { it.copy(glassConnected = connected) }
        if (connected && !was) {
            // 眼镜刚连接 → 探测文件数
            probeGlassFileStats()
        } else if (!connected) {
            // 眼镜断开 → 重置为 -1
            _uiState.update { it.copy(glassDeviceTotal = -1) }
            updateUnsyncedHint()
        }
    }

    private suspend fun onEspSyncState(s: Esp32SyncOrchestrator.SyncState) {
        // A sync counts as active when its phase is neither IDLE nor accepted as finished.
        val isActive = !isEsp32SyncFinished(s) && s.phase != Esp32SyncOrchestrator.Phase.IDLE
        // Both sync handlers write the same syncProgress and syncMsg fields, so the shown values
        // come from whichever orchestrator emitted last.
        _uiState.update { it.copy(
            espSyncing = isActive,
            syncProgress = s.progress,
            syncMsg = s.message,
        )}
        // The pendant handler refreshes the hint only on ERROR, while the glass handler below
        // refreshes it on every finished state.
        if (s.phase == Esp32SyncOrchestrator.Phase.ERROR) {
            updateUnsyncedHint()
        }
    }

    private suspend fun onGlassSyncState(s: GlassSyncOrchestrator.SyncState) {
        val isActive = !isGlassSyncFinished(s) && s.phase != GlassSyncOrchestrator.Phase.IDLE
        _uiState.update { it.copy(
            glassSyncing = isActive,
            syncProgress = s.progress,
            syncMsg = s.message,
        )}
        if (isGlassSyncFinished(s)) {
            updateUnsyncedHint()
        }
    }

    // ── 同步提示 ────────────────────────────────────────────────

    /**
     * 查询 ESP32 设备端的文件总数。
     * 发送 SYNC_STATUS 命令，解析 SyncStatus(total=N) 响应。
     */
    internal fun probeFileStats() {
        viewModelScope.launch {
            try {
                // The reply is matched by type only: the first SyncStatus on responses within 5
                // seconds is used. A timeout yields null and leaves espDeviceTotal unchanged.
                appCtx.esp32Ble.sendCommand(Esp32Action.SYNC_STATUS)
                val resp = withTimeoutOrNull(5000L) {
                    appCtx.esp32Ble.responses.first { it is Esp32Response.SyncStatus }
                }
                if (resp is Esp32Response.SyncStatus) {
                    espDeviceTotal = resp.total
                    updateUnsyncedHint()
                }
            } catch (_: Exception) { /* keep current value */ }
        }
    }

    /**
     * 查询眼镜端文件数（CMD 0x42）。
     * 直接发送帧 + 等待响应。
     */
    internal fun probeGlassFileStats() {
        viewModelScope.launch {
            try {
                val gb = appCtx.glassBle
                // Build + send the file count query
                val cmd = Ac55Frame.buildCmd(0x40, 0x51)
                gb.sendFrame(cmd)
                // Wait for response (8s timeout)
                val frame = withTimeoutOrNull(8000L) {
                    gb.frames.first { it.cmd == 0x42 }
                }
                if (frame != null) {
                    // The first two payload bytes form an unsigned big-endian count; for example,
                    // 0x01 and 0x2C give 300. A payload shorter than two bytes throws, and the
                    // catch below logs it.
                    val cnt = ((frame.payload[0].toInt() and 0xFF) shl 8) or (frame.payload[1].toInt() and 0xFF)
                    AppLogger.i("DataCenter", "眼镜文件数: $cnt")
                    _uiState.update { it.copy(glassDeviceTotal = cnt) }
                    updateUnsyncedHint()
                } else {
                    AppLogger.w("DataCenter", "眼镜 CMD 0x42 无响应(超时)")
                }
            } catch (e: Exception) {
                AppLogger.w("DataCenter", "眼镜文件数查询失败: ${e.message}")
            }
        }
    }

    internal suspend fun updateUnsyncedHint() {
        // 统计本地所有设备的文件总量
        val catEntries = Category.entries
        // Holds one entry per local file, tagged with its source, across every category.
        val allSources = mutableListOf<Pair<String, Int>>() // source -> count
        for (category in catEntries) {
            fileRepo.listFiles(category).forEach { f ->
                allSources.add(f.source to 1)
            }
        }
        // Both spellings of each source are counted; files with any other source value count
        // toward neither total.
        val pendantLocal = allSources.count { it.first == "esp32" || it.first == "ESP32" }
        val glassLocal = allSources.count { it.first == "glass" || it.first == "眼镜" }

        // ESP32 吊坠：设备文件数 (espDeviceTotal) / 本地已同步 (pendantLocal)
        val glassTotal = _uiState.value.glassDeviceTotal
        // Example: espDeviceTotal 12, 10 local pendant files, glassDeviceTotal -1 and 3 local
        // glass files give "吊坠 12 / 10  |  眼镜 - / 3".
        val pendantPart = if (espDeviceTotal < 0) {
            "吊坠 -" + " / $pendantLocal"
        } else {
            "吊坠 $espDeviceTotal / $pendantLocal"
        }

        // 眼镜：设备文件数 / 本地已同步数（不可用时显示 -）
        val glassPart = if (glassTotal < 0) {
            "眼镜 - / $glassLocal"
        } else {
            "眼镜 $glassTotal / $glassLocal"
        }

        _uiState.update { it.copy(unsyncedHint = "$pendantPart  |  $glassPart") }
    }

    // ── 播放 ──────────────────────────────────────────────────────

    fun setPlaying(name: String?) {
        // Passing null clears the playing marker; only UI state changes.
        _uiState.update { it.copy(playingName = name) }
    }

    // ── 删除 ──────────────────────────────────────────────────────

    fun deleteFile(item: FileItem) {
        viewModelScope.launch {
            // Deletes by name, then drops every tab's cache rather than only the current one, so
            // the reload reads from disk and also refreshes counts and the hint.
            fileRepo.deleteFile(item.name)
            cache.clear()
            loadTab()
        }
    }
}
