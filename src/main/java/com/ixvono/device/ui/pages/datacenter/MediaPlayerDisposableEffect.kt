package com.ixvono.device.ui.pages.datacenter

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MediaPlayerDisposableEffect(private val vm: DataCenterViewModel, private val mediaPlayerDelegate: MutableState<MediaPlayer?>) : DisposableEffectResult {
    // Stops and releases the current player, ignoring failures, then clears the playing state.
    override fun dispose() {
        // Stop and release are wrapped separately so a failing stop still lets release run.
        try { mediaPlayerDelegate.value?.stop() } catch (e: Exception) {}
        try { mediaPlayerDelegate.value?.release() } catch (e: Exception) {}
        // Clearing after release keeps a released player from being stopped or released again.
        mediaPlayerDelegate.value = null
        vm.setPlaying(null)
    }
}
