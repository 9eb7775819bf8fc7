/*
 * Shows the files of one category on a single screen. The view model is asked to load the category
 * when the screen opens and again whenever the category changes. The screen then follows the view
 * model's state and shows a spinner while loading, a dimmed message when there are no files, or a
 * scrolling list otherwise.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryDetailScreen(category: String, vm: CategoryDetailViewModel = viewModel()) {
    // Keyed on category, so loading restarts only when the category changes and is not repeated on
    // every recomposition.
    LaunchedEffect(category) { vm.load(category) }
    // Each new state the view model emits triggers a recomposition.
    val state by vm.s.collectAsState()
    Scaffold(topBar = { TopAppBar(title = { Text(category) }) }) { p ->
        if (state.isLoading) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (state.files.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) {
                Text("暂无${category}文件", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
            }
        } else {
            // The Scaffold padding is applied first so the list starts below the top bar, and the
            // 16dp margin is added inside it.
            LazyColumn(Modifier.padding(p).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // sortedWith returns a new sorted list on each recomposition, leaving state.files
                // unchanged.
                items(state.files.sortedWith(FileDescendingComparator())) { item ->
                    CategoryDetailFileItem(item)
                }
            }
        }
    }
}
