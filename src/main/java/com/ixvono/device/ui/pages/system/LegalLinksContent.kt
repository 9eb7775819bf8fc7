/*
 * Shows one tappable row that opens the legal documents page by passing the route "legal_doc" to
 * the callback given at construction. The owner builds the class with that callback and calls
 * Content inside a Column, since Content extends ColumnScope.
 */
package com.ixvono.device.ui.pages.system

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 法律条款入口卡片内容，点击跳转到 "legal_doc" 页面
 */
internal class LegalLinksContent(
    private val onNavigate: (String) -> Unit,
) {
    /**
     * Content can only be called from within a Column's content lambda; it adds one padded inner
     * Column holding the row.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Because clickable comes before the vertical padding, the touch area spans the full
            // width plus the 8.dp above and below the labels. SpaceBetween pushes the title to the
            // start and the hint to the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onNavigate("legal_doc") }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "法律条款",
                    color = Color.DarkGray,
                    fontSize = 15.sp,
                )
                Text(
                    text = "隐私政策 / 服务协议 ›",
                    color = Color.LightGray,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
