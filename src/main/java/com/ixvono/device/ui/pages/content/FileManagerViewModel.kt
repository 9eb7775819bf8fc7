/*
 * Loads every local file across all repository categories once, when the view model is created,
 * and publishes them as a state flow. The flow starts with isLoading true and an empty list, so
 * the UI shows loading until the coroutine finishes.
 */
package com.ixvono.device.ui.pages.content

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.repository.FileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FileManagerViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val files: List<FileRepository.LocalFile> = emptyList(),
        val isLoading: Boolean = true
    )

    private val repo = FileRepository(app)
    private val _state = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _state

    init {
        viewModelScope.launch {
            // Results are joined in category declaration order, with no de-duplication or sorting.
            val all = FileRepository.Category.entries.flatMap { repo.listFiles(it) }
            _state.value = UiState(files = all, isLoading = false)
        }
    }
}
