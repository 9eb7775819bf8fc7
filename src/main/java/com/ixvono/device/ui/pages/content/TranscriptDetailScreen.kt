/*
 * Shows one recording's transcript: the effect asks TranscriptDetailViewModel to load it by file
 * name, and the screen renders whatever transcript the view model's flow holds, with 暂无转写 shown
 * until one arrives or when none exists.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 录音转写详情 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscriptDetailScreen(fileName: String, vm: TranscriptDetailViewModel = viewModel()) {
    val t by vm.transcript.collectAsState()
    // Keyed on fileName, so only a different file name reloads; recomposition alone does not.
    LaunchedEffect(fileName) { vm.load(fileName) }
    Scaffold(topBar = { TopAppBar(title = { Text("转写详情") }) }) { p ->
        Column(Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(fileName, color = Color.Gray)
            // Copied to a local so the null check smart-casts; the delegated property t cannot be
            // smart-cast.
            val tr = t
            if (tr == null) Text("暂无转写", color = Color.Gray)
            else {
                // recordedAt is in seconds and is multiplied by 1000 for Date; a duration of 90
                // appends " · 90s", a null one appends nothing.
                Text(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(tr.recordedAt * 1000)) +
                    (tr.durationSec?.let { " · ${it}s" } ?: ""), color = Color.Gray)
                // Null or empty text both fall back to 暂无转写.
                Text(tr.text?.ifEmpty { null } ?: "暂无转写")
            }
        }
    }
}
