package com.ixvono.device.ui.pages.datacenter

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MediaPlayerDisposableEffect(private val vm: DataCenterViewModel, private val player: MutableState<MediaPlayer?>) : DisposableEffectResult {
    // Stops and releases the current player, ignoring failures, then clears the playing state.
    override fun dispose() {
        // Stop and release are wrapped separately so a failing stop still lets release run.
        try { player.value?.stop() } catch (e: Exception) {}
        try { player.value?.release() } catch (e: Exception) {}
        // Clearing after release keeps a released player from being stopped or released again.
        player.value = null
        vm.setPlaying(null)
    }
}
