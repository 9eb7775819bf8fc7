/*
 * Renders a month-count picker for checkout that reads selectedMonths and maxMonths from the given
 * State and routes every change through model.selectMonths, never changing state itself. A stepper
 * row places decrease and increase buttons around a box showing the current count. A second row
 * offers fixed quick-pick chips. The display changes only once the model publishes a new UiState
 * through the same State.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.IncrementCheckoutMonthPicker(
    state: State<IncrementCheckoutViewModel.UiState>,
    model: IncrementCheckoutViewModel
) {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("购买月数", color = Color(0xFF222222), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // Reading state.value here makes this hint recompose whenever maxMonths changes.
        Text("最多可购买 ${state.value.maxMonths} 个月", color = Color.Gray, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The lambda is keyed on the State object, not its value, and reads state.value when
            // clicked, so it steps from the current selection: with 3 selected a click calls
            // selectMonths(2).
            val decrease = remember(model, state) { { model.selectMonths(state.value.selectedMonths - 1) } }
            // Enabled only above 1, so this button never asks for fewer than one month.
            OutlinedButton(
                onClick = decrease,
                modifier = Modifier.size(40.dp),
                enabled = state.value.selectedMonths > 1,
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(0.dp)
            ) { DecreaseLabel() }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(8.dp))
                    .background(Color.White, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "${state.value.selectedMonths} 个月",
                    color = BrandPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // Mirrors the decrease lambda: with 5 selected and maxMonths 6, a click calls
            // selectMonths(6), after which this button disables.
            val increase = remember(model, state) { { model.selectMonths(state.value.selectedMonths + 1) } }
            // Disabled once the selection reaches maxMonths; if maxMonths is below the selection,
            // both stepper buttons are off.
            OutlinedButton(
                onClick = increase,
                modifier = Modifier.size(40.dp),
                enabled = state.value.selectedMonths < state.value.maxMonths,
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(0.dp)
            ) { IncreaseLabel() }
        }
        Spacer(Modifier.height(10.dp))
        // Only chips not exceeding maxMonths are shown: with maxMonths 6 the chips are 1, 3 and 6,
        // and with maxMonths 0 the row is empty.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Quick-pick chips, limited to what the maximum allows
            (listOf(1, 3, 6, 12)).filter { it <= state.value.maxMonths }.forEach { m ->
                val active = state.value.selectedMonths == m
                // Keyed on the chip's month, so each chip keeps one stable click lambda across
                // recompositions.
                val select = remember(model, m) { { model.selectMonths(m) } }
                // A chip is highlighted only on an exact match, so a stepper value like 4 leaves
                // every chip grey.
                Surface(
                    modifier = Modifier.clickable(onClick = select),
                    shape = RoundedCornerShape(16.dp),
                    color = if (active) BrandPrimary else Color(0xFFE5E7EB)
                ) {
                    // Receives the chip's month and whether it is the current selection.
                    IncrementCheckoutMonthLabel(m, active)
                }
            }
        }
    }
}

/**
 * Button content for decreasing, drawn in the brand colour.
 */
@Composable
private fun DecreaseLabel() {
    Text("−", fontSize = 18.sp, color = BrandPrimary)
}

/**
 * Button content for increasing, matching the decrease label.
 */
@Composable
private fun IncreaseLabel() {
    Text("+", fontSize = 18.sp, color = BrandPrimary)
}
