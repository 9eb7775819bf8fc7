/*
 * Renders the checkout page for one model code and host code, driven by the state flow that
 * CheckoutViewModel exposes as s. The screen collects that flow once and calls init whenever
 * either code changes. It then shows one of three layouts: a spinner while loading, an error box
 * with a retry button when an error arrives before the state is ready, or the scrolling order
 * form. The form's three cards receive the same State holder rather than a snapshot, and the
 * period card also receives the view model. Submitting passes the caller's onOrderCreated callback
 * to vm.submit.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.text.font.FontWeight

/** Brand primary color, used for the submit button. */
internal val BrandPrimary = Color(0xFF0D4A5A)
/**
 * PriceRed colors the inline error shown under the submit button once the state is ready, and
 * BgGray is the form's background.
 */
internal val PriceRed = Color(0xFFE53935)
private val BgGray = Color(0xFFF2F4F7)
internal val GreenSave = Color(0xFF34A853)

/** 包月 / 包季度 / 包年 三档 */
internal val PERIODS = listOf(
    PeriodOption("monthly", "包月", 1, 1.00, "", ""),
    PeriodOption("quarterly", "包季度", 3, 0.9, "9折", "9折"),
    PeriodOption("yearly", "包年", 12, 0.8, "8折", "8折"),
)

/**
 * 进入页面后调 [CheckoutViewModel.init]，加载中显示 [CircularProgressIndicator]；
 * 加载失败且未就绪时显示错误信息和重试按钮。
 *
 * @param onOrderCreated 提交订单时交给 [CheckoutViewModel.submit] 的回调
 */
@Composable
fun CheckoutScreen(
    modelCode: String,
    hostCode: String,
    onOrderCreated: (orderId: String) -> Unit = {},
    vm: CheckoutViewModel = viewModel(),
) {
    // The State object is kept so the cards can be handed the holder itself, while state below
    // delegates to it for reads in this composable.
    val stateHolder = vm.s.collectAsState()
    val state by stateHolder

    // Keyed on both codes, so init reruns when either one changes, but not on an ordinary
    // recomposition.
    LaunchedEffect(modelCode, hostCode) {
        vm.init(modelCode, hostCode)
    }

    Scaffold(
        topBar = { checkoutTopBar() },
    ) { padding ->
        if (state.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            // return@Scaffold ends only the content lambda, so nothing below is drawn while
            // loading, and loading wins over any error message.
            return@Scaffold
        }
        // The error only replaces the page when nothing is ready yet; once ready, the same
        // errorMsg appears under the submit button instead, so the form stays usable.
        if (state.errorMsg != null && !state.ready) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.errorMsg ?: "加载失败", color = Color.Gray, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    // Retry calls init again with the same codes instead of submitting; the label
                    // comes from the retry-button helper.
                    Button(onClick = { vm.init(modelCode, hostCode) }) { retryButtonLabel() }
                }
            }
            return@Scaffold
        }
        // The Scaffold padding is applied first, so the gray background starts below the top bar;
        // the trailing 12.dp pads the content inside the scrolling area.
        Column(
            modifier = Modifier
                .padding(padding)
                .background(BgGray)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
        ) {
            // 第 1 卡
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),

            ) {
                // The holder, not the current value, is passed, so this card reads the state on
                // its own.
                CheckoutProductsContent(stateHolder)
            }

            Spacer(Modifier.height(12.dp))

            // 第 2 卡
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) {
                PeriodSelector(vm, stateHolder)
            }

            Spacer(Modifier.height(12.dp))

            // 第 3 卡
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) {
                CheckoutSummaryContent(stateHolder)
            }

            Spacer(Modifier.height(12.dp))

            // 灰字说明
            Text(
                text = "支付后两份订阅同时生效（${state.periodDays} 天）；之后可在高级会员 - 云盘扩容为云主机加购容量。",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = Color.Gray,
                fontSize = 12.sp,
                lineHeight = 20.sp,
            )

            Spacer(Modifier.height(16.dp))

            // 提交
            Button(
                onClick = { vm.submit(onOrderCreated) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = state.ready && !state.isPaying,
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandPrimary,
                    disabledContainerColor = Color(0xFFC7D4DA),
                ),
            ) { checkoutButtonContent(state) }
            // The local copy is needed because a delegated property cannot be smart-cast, and Text
            // needs a non-null String.
            val err = state.errorMsg
            // This branch is the counterpart of the full-page error above: it runs only when the
            // state is ready, so the two never show together.
            if (err != null && state.ready) {
                Spacer(Modifier.height(8.dp))
                Text(err, color = PriceRed, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
            }
        }
    }
}

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun checkoutTopBar() {
    TopAppBar(title = { Text("确认订单") })
}

@Composable
private fun retryButtonLabel() {
    Text("重试")
}

/** 提交按钮内容：支付中显示进度文字，否则显示应付金额 */
@Composable
private fun checkoutButtonContent(state: CheckoutViewModel.UiState) {
    // While isPaying, the price label is replaced, and the enabled flag also disables the button,
    // so repeated taps do not call submit again.
    if (state.isPaying) Text("正在下单...", color = Color.White)
    else Text("立即开通 ￥${state.finalTotal}", color = Color.White, fontWeight = FontWeight.Bold)
}
