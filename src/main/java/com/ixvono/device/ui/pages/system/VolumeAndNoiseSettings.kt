/*
 * Draws an audio settings panel with a volume-gain slider and a noise-reduction switch. Both
 * controls read from and write straight into the two state objects passed in by the caller. This
 * composable holds no state of its own, so whatever the caller keeps in those states is what gets
 * displayed. Any other code that reads them sees each change on the next recomposition.
 */
package com.ixvono.device.ui.pages.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver means this can only be called from inside a Column's content lambda.
 */
@Composable
fun ColumnScope.VolumeAndNoiseSettings(
    volumeGain: MutableFloatState,
    noiseReduction: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Text("音频设置", color = Color.Gray, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("音量增益", color = Color.DarkGray, fontSize = 14.sp)
            // The percentage is truncated toward zero, not rounded. For example, a gain of 1.999
            // gives 199.9 and shows as "199%".
            Text("${(volumeGain.floatValue * 100).toInt()}%", color = Color(0xFF0D4A5A), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }

        // The valueRange limits dragging to between half and double gain. onValueChange writes
        // every drag step into volumeGain immediately, with no debounce or commit step.
        Slider(
            value = volumeGain.floatValue,
            onValueChange = { volumeGain.floatValue = it },
            modifier = Modifier.fillMaxWidth().height(32.dp),
            valueRange = 0.5f..2f,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFF0D4A5A),
                activeTrackColor = Color(0xFF0D4A5A),
                inactiveTrackColor = Color(0xFFE0E0E0)
            )
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // These labels are fixed text matching the slider's 0.5 and 2 endpoints multiplied by
            // 100. They must be edited by hand if valueRange changes.
            Text("50%", color = Color.LightGray, fontSize = 10.sp)
            Text("200%", color = Color.LightGray, fontSize = 10.sp)
        }

        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = Color(0xFFF0F0F0))
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("降噪处理", color = Color.DarkGray, fontSize = 14.sp)
            // The switch only flips when onCheckedChange writes the new value back to
            // noiseReduction, so the caller's state stays the single source of truth.
            Switch(
                checked = noiseReduction.value,
                onCheckedChange = { noiseReduction.value = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = Color(0xFF0D4A5A)
                )
            )
        }
    }
}
