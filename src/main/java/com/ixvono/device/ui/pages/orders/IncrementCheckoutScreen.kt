/*
 * Renders the checkout page for an increment package. It shows a spinner while loading, then a
 * product card, a month picker, the total for the chosen months and a buy button. All values come
 * from IncrementCheckoutViewModel, which is initialised from the route's product code and month
 * limit. Placing the order goes through submit, which is handed the navigation callback to call
 * with the new order id.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/** 增量包结算：产品卡、月数选择、合计与下单 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IncrementCheckoutScreen(
    productCode: String,
    maxMonths: Int,
    onOrderCreated: (orderId: String) -> Unit = {},
    vm: IncrementCheckoutViewModel = viewModel(),
) {
    // The State holder is kept alongside its delegated value because the product card and month
    // picker take the holder itself and read it on their own.
    val stateHolder = vm.s.collectAsState()
    val state by stateHolder
    // Init re-runs, cancelling the previous run, whenever productCode or maxMonths changes, and
    // not on other recompositions.
    LaunchedEffect(productCode, maxMonths) { vm.init(productCode, maxMonths) }
    Scaffold(topBar = { TopAppBar(title = { Text("增量扩容") }) }) { p ->
        if (state.isLoading) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Returning from the Scaffold content lambda stops composition there, so none of the
            // checkout content exists while loading.
            return@Scaffold
        }
        Column(Modifier.padding(p).fillMaxSize().background(Color(0xFFF2F4F7)).verticalScroll(rememberScrollState()).padding(12.dp)) {
            Card(Modifier.fillMaxWidth()) { IncrementCheckoutProductContent(stateHolder) }
            Spacer(Modifier.height(12.dp))
            Card(Modifier.fillMaxWidth()) { IncrementCheckoutMonthPicker(stateHolder, vm) }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                // selectedMonths and totalPrice both come from the ViewModel; the screen does no
                // price arithmetic itself.
                Text("合计（${state.selectedMonths} 个月）", modifier = Modifier.weight(1f))
                Text("￥${state.totalPrice}", color = PriceRed, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            // The button needs ready and must not be paying, which blocks a second submit while an
            // order request is in flight.
            Button(
                onClick = { vm.submit(onOrderCreated) },
                enabled = state.ready && !state.isPaying,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text(if (state.isPaying) "正在下单..." else "立即购买") }
            // Errors appear below the buy button in the price colour; a null errorMsg shows
            // nothing.
            state.errorMsg?.let { Text(it, color = PriceRed, fontSize = 12.sp) }
        }
    }
}
