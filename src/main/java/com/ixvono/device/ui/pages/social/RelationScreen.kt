/*
 * Shows a Compose screen listing people from RelationViewModel, each tagged with a relation bucket
 * label and color. On first composition it asks the view model to load, then collects its state
 * flow and shows one of four bodies: a spinner, an error message, an empty placeholder, or a
 * scrolling list with a count header. The floating button and each person card pass a route string
 * to onNavigate. The screen keeps no state of its own beyond what the view model exposes.
 */
package com.ixvono.device.ui.pages.social

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Relation Screen — lists all known people.
 */

internal val bucketColors = mapOf(
    "family" to Color(0xFF4CAF50),
    "work" to Color(0xFF2196F3),
    "school" to Color(0xFF9C27B0),
    "friend" to Color(0xFFFF9800),
    "other" to Color(0xFF607D8B),
)

/**
 * Keyed by the same relation strings as bucketColors, so a bucket gets both its label and its
 * color only when the key appears in both maps.
 */
internal val bucketLabels = mapOf(
    "family" to "家人",
    "work" to "同事",
    "school" to "学校",
    "friend" to "朋友",
    "other" to "其他",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RelationScreen(
    vm: RelationViewModel = viewModel(),
    onNavigate: (String) -> Unit = {},
) {
    // Keyed on Unit, this calls vm.load() once when the screen enters composition rather than on
    // every recomposition, and again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { vm.load() }
    // Each new value emitted by vm.s triggers a recomposition that reads the latest state through
    // this delegate.
    val state by vm.s.collectAsState()

    Scaffold(
        topBar = { TopAppBar(title = { Text("关系网") }) },
        floatingActionButton = {
            // FAB to add new person
            FloatingActionButton(onClick = { onNavigate("person_form") }) {
                Text("+", style = MaterialTheme.typography.headlineSmall)
            }
        },
    ) { p ->
        if (state.isLoading) {
            // The branches are checked in order, so loading takes precedence over an error, and an
            // error over an empty list; for example, isLoading true with an error set still shows
            // the spinner.
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (state.error != null) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) {
                // The non-null assertion depends on the error != null check directly above.
                Text(state.error!!, color = Color.Gray)
            }
        } else if (state.persons.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🕸️", style = MaterialTheme.typography.displaySmall)
                    Text("还没有认识的人", color = Color.Gray)
                }
            }
        } else {
            // padding(p) is applied first so the scaffold's top bar inset comes before the extra
            // 16dp content margin.
            LazyColumn(Modifier.padding(p).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Header with the number of people
                item {
                    Column(
                        Modifier.padding(vertical = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("🕷️", style = MaterialTheme.typography.displayMedium)
                        // The header shows only the size of the list; for example, three persons
                        // show "3".
                        Text("${state.persons.size}", color = Color.Gray)
                    }
                }

                // One row per person
                items(state.persons) { person ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable { onNavigate("person_form?id=${person.id}") }) {
                        // Unlike the floating button's bare "person_form" route, tapping a card
                        // appends this person's id as a query argument.
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("👤", style = MaterialTheme.typography.bodyLarge)
                            Spacer(Modifier.width(8.dp))
                            // A person with a null name shows a fixed fallback text instead of
                            // being left blank.
                            Text(person.name ?: "未命名", style = MaterialTheme.typography.bodyMedium)
                            // The weighted spacer takes up the remaining row width, which pushes
                            // the relation tag to the right edge.
                            Spacer(Modifier.weight(1f))
                            // A relation missing from bucketLabels shows its raw key, and one
                            // missing from bucketColors shows in gray, so new types still render.
                            Text(
                                bucketLabels[person.relation] ?: person.relation.orEmpty(),
                                color = bucketColors[person.relation] ?: Color.Gray,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
