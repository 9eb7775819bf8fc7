/*
 * Shows a scrollable settings page that loads three stored device settings once, lets cards below
 * edit them, and writes them back on request. The AI service, volume gain and noise reduction
 * values live in remembered state holders created here. The same holders are handed to the editing
 * cards and later to saveSettings, so whatever a card writes is what gets saved. A loaded flag is
 * set only after all three repository reads, and that flag gates the save button. The log toggle
 * state is local to this screen and is not saved.
 */
package com.ixvono.device.ui.pages.system

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixvono.device.IxvonoApp
import androidx.compose.runtime.Composable
import kotlinx.coroutines.launch

/** Light gray background. */
private val BgColor = Color(0xFFF2F4F7)

/**
 * onNavigate defaults to a no-op, so the legal link taps do nothing unless the caller passes a
 * real navigation handler.
 */
@Composable
fun SystemSettingsScreen(onNavigate: (String) -> Unit = {}) {
    val ctx = LocalContext.current
    // Throws ClassCastException if the application class is not IxvonoApp.
    val app = ctx.applicationContext as IxvonoApp
    // The scope is tied to this composition, so a save still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // The defaults "qwen", 1.0 and false are shown only until the load effect replaces them. Plain
    // remember keeps them across recompositions but not across configuration changes, so such a
    // change reloads them from the repository.
    val aiService = remember { mutableStateOf("qwen") }
    val volumeGain = remember { mutableFloatStateOf(1.0f) }
    val noiseReduction = remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }

    // Load the stored settings once
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. Until these reads finish, the fields show
        // the defaults above, and the save button stays disabled so they are not written back.
        aiService.value = app.deviceRepo.getAiService()
        volumeGain.floatValue = app.deviceRepo.getVolumeGain()
        noiseReduction.value = app.deviceRepo.getNoiseReduction()
        // This flag is set after the last read, so a failure in any earlier read leaves the save
        // button disabled.
        loaded = true
    }

    // The Scaffold inset is applied before the background, so the gray starts below the top bar.
    // The 12dp padding is applied after verticalScroll, so it belongs to the scrolled content and
    // moves with it.
    Scaffold(topBar = { AppTopBar(title = "系统设置") }) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .background(BgColor)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── AI 服务选择 ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) {
                // Receives the state holder, so a choice made inside the card is what is saved.
                AiServiceCard(aiService)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ── 音量调节 ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) {
                // Receives the state holders; the card edits them in place and saving reads them.
                VolumeCard(volumeGain, noiseReduction)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ── onNavigate 跳转 ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) {
                // LegalLinksCard only receives the callback and holds no state that affects
                // saving.
                LegalLinksCard(onNavigate)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ── 日志 ──
            val showLog = remember { mutableStateOf(false) }
            // showLog is remembered at this spot inside the Column, so LogCard's open or closed
            // state resets when the screen is recreated. It is never passed to saveSettings.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) { LogCard(showLog) }

            Spacer(modifier = Modifier.height(12.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) { Column {} }

            // The save button below passes the holders themselves, not their values, so
            // saveSettings reads what the cards hold at the moment of the tap.
            Spacer(modifier = Modifier.height(24.dp))

            // ── 保存 ──
            Button(
                onClick = { scope.launch { saveSettings(app, aiService, volumeGain, noiseReduction) } },
                enabled = loaded,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0D4A5A)),
            ) { Text("保存设置") }

            // This space keeps the save button from touching the bottom of the scroll area.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
