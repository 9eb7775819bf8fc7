/*
 * Renders the checkout price summary inside the caller's Column from a State holding
 * CheckoutViewModel.UiState. The saved amount string is parsed once into a number that gates both
 * the breakdown rows above the total and the savings note below it. The amounts on screen are the
 * UiState strings shown unchanged.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of the checkout screen: original price, discount and final total.
@Composable
internal fun ColumnScope.CheckoutSummaryContent(
    state: State<CheckoutViewModel.UiState>,
) {
                // s is one snapshot used by every row, so all amounts in a single pass come from
                // the same UiState, and reading it subscribes this content to state changes.
                val s = state.value
                // saved is a string formatted in the default locale, so a decimal comma is read as a
                // point; an unparsable or missing-number value counts as 0.0, so the discount rows
                // and savings note stay hidden rather than failing.
                val savedVal = s.saved.replace(',', '.').toDoubleOrNull() ?: 0.0

                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The 0.01 threshold hides the breakdown for zero or negligible savings: saved
                    // "0.00" gives 0.0 and only the total row shows, while "12,50" parses to 12.5
                    // and shows original price, discount and divider.
                    if (savedVal > 0.01) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text("原价", fontSize = 13.sp, color = Color.Gray)
                            Text("￥${s.originalTotal}", fontSize = 13.sp, color = Color(0xFF999999))
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text("折扣优惠（${s.cfg.discountLabel}）", fontSize = 13.sp, color = Color.Gray)
                            // This prints s.saved as stored, not savedVal, so it keeps its
                            // original decimal separator.
                            Text("-￥${s.saved}", fontSize = 13.sp, color = PriceRed)
                        }
                        // The spacers give 4.dp on each side of the divider and are drawn only
                        // with the breakdown.
                        Spacer(Modifier.height(4.dp))
                        HorizontalDivider(color = Color(0xFFF0F0F0))
                        Spacer(Modifier.height(4.dp))
                    }

                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("合计（${s.cfg.label}）", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF333333))
                        // The total row is shown whatever the discount, in the largest bold text.
                        Text("￥${s.finalTotal}", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = PriceRed)
                    }

                    // This is the same test as the breakdown, so the note and the discount rows
                    // appear together.
                    if (savedVal > 0.01) {
                        Text("🎉 已为您省下 ￥${s.saved}", fontSize = 12.sp, color = GreenSave)
                    }
                }
}
