/*
 * Shows a Compose screen for the files held in a view model's state. It shows a spinner while
 * loading, a muted message when there are no files, or a scrolling list of file names with the
 * newest first. The screen only reads `isLoading` and `files` from `vm.s` and never writes back to
 * the view model.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The opt-in is required because Material3 marks `TopAppBar` as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileManagerScreen(vm: FileManagerViewModel = viewModel()) {
    // `collectAsState` subscribes to the view model's state, so each new value recomposes this
    // screen.
    val s by vm.s.collectAsState()
    // Loading is checked before emptiness, so a state with files and `isLoading` true shows only
    // the spinner.
    Scaffold(topBar = { TopAppBar(title = { Text("文件管理") }) }) { p ->
        if (s.isLoading) Box(Modifier.fillMaxSize().padding(p), Alignment.Center) { CircularProgressIndicator() }
        else if (s.files.isEmpty()) Box(Modifier.fillMaxSize().padding(p), Alignment.Center) { Text("暂无文件", color = MaterialTheme.colorScheme.onSurface.copy(alpha=0.4f)) }
        else LazyColumn(Modifier.padding(p).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The sort sits inside the list's content lambda, so it runs again whenever that
            // lambda recomposes. For example, files modified at 5 and 9 are listed 9 then 5.
            val sortedFiles = s.files.sortedByDescending { it.lastModified }
            // No key is given, so rows are matched by position rather than by file.
            items(sortedFiles) { file ->
                ListItem(headlineContent = { Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis) })
            }
        }
    }
}
