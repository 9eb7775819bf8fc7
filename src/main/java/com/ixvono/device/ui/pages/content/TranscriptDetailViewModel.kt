/*
 * Holds a single transcript looked up by file name in the app database, null until load is called
 * and its query completes.
 */
package com.ixvono.device.ui.pages.content

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.db.TranscriptEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TranscriptDetailViewModel(app: Application) : AndroidViewModel(app) {
    private val _transcript = MutableStateFlow<TranscriptEntity?>(null)
    val transcript: StateFlow<TranscriptEntity?> = _transcript

    /**
     * Each call starts its own coroutine, so overlapping calls are settled by whichever query
     * finishes last, not by call order.
     */
    fun load(fileName: String) {
        viewModelScope.launch {
            // The application must be a IxvonoApp, otherwise this cast fails.
            val db = getApplication<IxvonoApp>().database
            _transcript.value = db.transcriptDao().getByFileName(fileName)
        }
    }
}
