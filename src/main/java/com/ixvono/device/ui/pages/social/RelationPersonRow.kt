/*
 * Draws one person row: a dot coloured by relation bucket, the name above the bucket's label, the
 * claim count and a chevron. It uses the same bucketColors map as the pie chart, so dot colours
 * match the slices there.
 */
package com.ixvono.device.ui.pages.social

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixvono.device.data.api.Person

@Composable
fun ColumnScope.RelationPersonRow(person: Person, bucket: String) {
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // A bucket key missing from bucketColors draws a gray dot.
        Canvas(Modifier.size(12.dp)) { drawCircle(bucketColors[bucket] ?: Color.Gray) }
        Spacer(Modifier.width(8.dp))
        // Weight 1 lets this column take all spare width, which pushes the count and chevron to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(person.name ?: "未命名", style = MaterialTheme.typography.bodyLarge)
            // If no label is mapped for the bucket, the raw bucket key is shown.
            Text(bucketLabels[bucket] ?: bucket, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
        }
        // A null claimCount is shown as 0.
        Text("${person.claimCount ?: 0}段", style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.width(4.dp))
        // A null content description marks the chevron as decorative.
        Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(18.dp), tint = Color.LightGray)
    }
}
