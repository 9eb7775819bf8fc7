/*
 * Renders the data center from DataCenterViewModel's uiState: connection status of the pendant and
 * glasses, sync controls with progress, category tabs with counts, and date groups of files that
 * fold open on tap. Playback lives in the screen: a remembered MediaPlayer plays files from
 * filesDir/sounds and reports the playing name to the view model, which drives the play and stop
 * labels. Navigation leaves through onNavigate with route strings.
 */
package com.ixvono.device.ui.pages.datacenter

import android.media.MediaPlayer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File

/** 数据中心：按分类和日期列出文件，播放、删除、同步吊坠与眼镜 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataCenterScreen(vm: DataCenterViewModel = viewModel(), onNavigate: (String) -> Unit = {}) {
    val s by vm.uiState.collectAsState()
    val context = LocalContext.current
    // Held in remembered state so the same player survives recomposition; play replaces it.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Keyed on Unit, so it runs once while the screen stays in composition; the disposal returned
    // by MediaPlayerDisposableEffect runs when the screen leaves.
    DisposableEffect(Unit) { MediaPlayerDisposableEffect(vm, player) }

    fun play(name: String) {
        // The current player is released first, so this screen plays at most one file; release
        // errors are ignored.
        try { player.value?.release() } catch (_: Exception) {}
        player.value = null
        // Tapping the file that is playing acts as stop: its player is already released and
        // nothing new starts.
        if (s.playingName == name) { vm.setPlaying(null); return }
        // Only the last path segment is used, e.g. "rec/a.wav" reads filesDir/sounds/a.wav.
        val file = File(context.filesDir, "sounds/${name.substringAfterLast('/')}")
        try {
            player.value = MediaPlayer().apply {
                setDataSource(file.path)
                setOnCompletionListener { vm.setPlaying(null) }
                // prepare runs synchronously before start; any failure in this block sets
                // playingName back to null.
                prepare()
                start()
            }
            vm.setPlaying(name)
        } catch (_: Exception) {
            vm.setPlaying(null)
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("数据中心") }) }) { p ->
        Column(Modifier.padding(p).fillMaxSize()) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("吊坠${if (s.esp32Connected) "已连接" else if (s.esp32Connecting) "连接中" else "未连接"} · 眼镜${if (s.glassConnected) "已连接" else if (s.glassConnecting) "连接中" else "未连接"}", fontSize = 12.sp, color = Color.Gray)
                if (s.unsyncedHint.isNotEmpty()) Text(s.unsyncedHint, fontSize = 12.sp)
                // Sync counts as running when either device is syncing or a sync phase text is
                // set.
                val syncing = s.espSyncing || s.glassSyncing || s.syncPhase.isNotEmpty()
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = vm::triggerSync, enabled = !syncing) { Text("同步") }
                    if (syncing) OutlinedButton(onClick = vm::cancelSync) { Text("取消同步") }
                    TextButton(onClick = { onNavigate("file_manager") }) { Text("文件管理") }
                }
                if (syncing) {
                    Text("${s.syncPhase} ${s.syncMsg}", fontSize = 12.sp)
                    // Progress is clamped to 0..1, e.g. 1.3 shows as full.
                    LinearProgressIndicator(progress = { s.syncProgress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                }
            }
            // indexOfFirst gives -1 when activeTab matches no category; coerceAtLeast(0) then
            // selects the first tab.
            TabRow(selectedTabIndex = s.categories.indexOfFirst { it.key == s.activeTab }.coerceAtLeast(0)) {
                s.categories.forEach { c ->
                    Tab(selected = c.key == s.activeTab, onClick = { vm.switchTab(c.key) }, text = { Text("${c.label} ${c.count}") })
                }
            }
            val label = s.categories.firstOrNull { it.key == s.activeTab }?.label ?: ""
            // The route carries the tab's display label, e.g. 录音, which
            // CategoryDetailViewModel.load maps back to a category.
            TextButton(onClick = { onNavigate("category_detail/$label") }) { Text("查看全部$label") }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
                // While loading, the loading line shows, yet any existing date groups are still
                // drawn below it.
                if (s.loading) Text("加载中...", color = Color.Gray)
                else if (s.dateGroups.isEmpty()) Text("暂无文件", color = Color.Gray)
                s.dateGroups.forEach { g ->
                    Row(Modifier.fillMaxWidth().clickable { vm.toggleFolder(g.date) }.padding(vertical = 8.dp)) {
                        Text(g.dateDisplay, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text("${g.files.size} 个 · ${g.totalSize / 1024} KB", color = Color.Gray, fontSize = 12.sp)
                    }
                    // Files are drawn only for open groups; tapping a header calls toggleFolder
                    // with that group's date.
                    if (g.open) g.files.forEach { f ->
                        Column(Modifier.fillMaxWidth().clickable { onNavigate("transcript_detail/${f.name}") }) {
                            // The row object holds this file's five values; its invoke forwards
                            // them with the composer to invokeDataCenterFileRow, which draws
                            // DataCenterFileRow.
                            @Suppress("UNCHECKED_CAST")
                            (DataCenterFileRowContent(f.transcribed, f.name, f.size, f.ts, f.duration) as @Composable () -> Unit)()
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(f.sourceLabel, fontSize = 11.sp, color = Color.Gray, modifier = Modifier.padding(top = 14.dp))
                                // Play appears only on the recordings tab; the label reads 停止 for
                                // the file whose name equals playingName.
                                if (s.activeTab == "recordings") TextButton(onClick = { play(f.name) }) { Text(if (s.playingName == f.name) "停止" else "播放") }
                                TextButton(onClick = { vm.deleteFile(f) }) { Text("删除") }
                            }
                        }
                    }
                }
            }
        }
    }
}
