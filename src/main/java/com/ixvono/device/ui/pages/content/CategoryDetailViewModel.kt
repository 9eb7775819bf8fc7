/*
 * Loads the local files of one category from FileRepository into a StateFlow shaped like
 * FileManagerViewModel.UiState. load accepts either a Chinese label or a category enum name in any
 * case: "录音" and "recordings" both give RECORDINGS, while an unknown value yields an empty list.
 * The file also holds a newest-first comparator and a list-row composable for these files.
 */
package com.ixvono.device.ui.pages.content

import android.app.Application
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.repository.FileRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** 单个分类的文件列表；category 可为分类名（recordings）或中文标签（录音） */
class CategoryDetailViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = FileRepository(app)
    /** The same state as the file manager's: the files and whether they are still loading. */
    private val _state = MutableStateFlow(FileManagerViewModel.UiState())
    val s: StateFlow<FileManagerViewModel.UiState> = _state

    private val labels = mapOf(
        "录音" to FileRepository.Category.RECORDINGS,
        "图片" to FileRepository.Category.PHOTOS,
        "录像" to FileRepository.Category.VIDEOS,
        "文档" to FileRepository.Category.DOCUMENTS,
    )

    fun load(category: String) {
        // The label map is checked first; only when it misses are the enum names compared,
        // ignoring case.
        val cat = labels[category]
            ?: FileRepository.Category.entries.firstOrNull { it.name.equals(category, ignoreCase = true) }
        viewModelScope.launch {
            // Loading is shown first, then replaced by the result in the same coroutine.
            _state.value = FileManagerViewModel.UiState(isLoading = true)
            // An unmatched category leaves cat null, giving an empty list without calling the
            // repository.
            _state.value = FileManagerViewModel.UiState(files = cat?.let { repo.listFiles(it) }.orEmpty(), isLoading = false)
        }
    }
}

/** 最新的文件排在前面 */
class FileDescendingComparator : Comparator<FileRepository.LocalFile> {
    /**
     * Arguments are swapped so the larger lastModified sorts first, e.g. 200 before 100.
     */
    override fun compare(a: FileRepository.LocalFile, b: FileRepository.LocalFile): Int =
        compareValues(b.lastModified, a.lastModified)
}

@Composable
fun CategoryDetailFileItem(item: FileRepository.LocalFile) {
    // lastModified is read as milliseconds; size is shown in whole KB, truncated, so 1,500 bytes
    // shows as 1 KB.
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(item.lastModified))
    ListItem(
        headlineContent = { Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text("$time · ${item.size / 1024} KB") }
    )
}
