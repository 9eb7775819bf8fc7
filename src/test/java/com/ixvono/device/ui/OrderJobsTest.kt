/*
 * Runs the bundle checkout, increment checkout, orders list and order detail flows end to end
 * through MainActivity. BackendSession supplies a signed-in phone, an API client and a stub whose
 * orders, payment state and forced failures the tests control. Each test drives the UI by tapping
 * visible text, then reads the created order back through backend.api to check its amount, months
 * or product code. signIn runs before every test, so each launch starts logged in.
 */
package com.ixvono.device.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.ixvono.device.MainActivity
import com.ixvono.device.await
import com.ixvono.device.tap
import com.ixvono.device.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J5 bundle checkout, J6 increment checkout, J7 orders list, J8 order detail, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    @get:Rule val backend = BackendSession()
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun signIn() { backend.signIn() }

    /**
     * True when at least one node contains the text as a substring. Unlike waitForText it neither
     * waits nor throws, so it suits polling inside await.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each text must match exactly one node, because onNodeWithText fails when several nodes
     * match.
     */
    private fun exists(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    /** Account page → pro section → a model plan and a host → checkout. */
    private fun openBundleCheckout() {
        rule.tap("我的账户")
        rule.tap("高级会员（大模型套餐 + 智能体云主机）")
        rule.tap("DeepSeek 高级套餐")
        rule.tap("智能体云主机 2核4G")
        rule.tap("去结算")
        // Waiting for the subscription-period heading confirms the checkout page has opened before
        // periods are tapped.
        rule.waitForText("订阅期限")
    }

    @Test fun j5_bundleCheckoutShowsThePeriodsDiscountedPricesAndCreatesTheOrder() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openBundleCheckout()
            rule.tap("包季度")
            // (89 + 59) × 3 = 444.00; at 9折 each line and the total are discounted.
            exists("￥240.30", "￥159.30", "￥444.00", "-￥44.40", "￥399.60", "合计（包季度）")
            // The button label carries the final quarterly price, so tapping it also confirms the
            // total shown.
            rule.tap("立即开通 ￥399.60")
            rule.waitForText("订单详情")
            rule.waitForText("DeepSeek 高级套餐 + 智能体云主机 2核4G")
            exists("金额: ¥399.60", "状态: 待支付")
        }
        // single() asserts that exactly one order exists for this phone.
        val order = runBlocking { backend.api.getOrder(backend.stub.orderIds(backend.phone).single().toString()) }.data!!.order!!
        // 39960 cents is ¥399.60, and 3 calendar months is the quarter chosen above.
        assertEquals(39960 to 3, order.amountCents to order.calendarMonths)
    }

    @Test fun j6_incrementCheckoutSellsMonthsWithinTheMembershipAndCreatesTheOrder() {
        // Seeds a yearly pro bundle. The account page then shows 365 days left and caps the
        // increment at 12 months.
        backend.bundle("model_qwen_max_pro", "host_2c4g", "yearly")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("我的账户")
            rule.waitForText("高级会员 · 剩余 365 天")
            rule.tap("扩容与增量包")
            rule.tap("DeepSeek V4 Flash 增量包")
            rule.waitForText("最多可购买 12 个月")
            rule.tap("3月")
            // 3 months at ¥59.70 is ¥19.90 a month; the + below adds one month, so 4 × 19.90 =
            // ¥79.60.
            exists("3 个月", "￥59.70")
            rule.tap("+")
            exists("合计（4 个月）", "￥79.60")
            rule.tap("立即购买")
            rule.waitForText("订单详情")
            rule.waitForText("金额: ¥79.60")
        }
        // last() takes the most recently listed order id for this phone, which is the one this
        // checkout created.
        val order = runBlocking { backend.api.getOrder(backend.stub.orderIds(backend.phone).last().toString()) }.data!!.order!!
        assertEquals("model_deepseek_v4_flash" to 4, order.product?.code to order.calendarMonths)
    }

    @Test fun j7_ordersListShowsPendingAndPaidOrdersAndPaysThroughThePlans() {
        // One pending order and one paid order; only the pending one should offer a pay button,
        // which is checked below.
        backend.order("membership_basic_month")
        backend.order("disk_50g", paid = true)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            backend.stub.failing = "GET orders"
            rule.tap("我的订单")
            rule.waitForText("加载失败: 服务繁忙，请稍后重试")
            // Clearing the forced failure and reopening the page makes the orders request succeed.
            backend.stub.failing = null
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.tap("我的订单")
            rule.waitForText("基础会员月卡")
            exists("待支付", "已支付", "¥19.90", "云盘扩容 50GB", "¥10.00")
            // Exactly one pay button, belonging to the pending basic month order.
            assertEquals(1, rule.onAllNodesWithText("去支付").fetchSemanticsNodes().size)
            rule.tap("去支付")
            rule.waitForText("会员中心")
        }
    }

    @Test fun j8_orderDetailShowsProgressStepsAndStatusBeforeAndAfterPayment() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openBundleCheckout()
            // With no period chosen the button shows the monthly total, 89 + 59 = ¥148.00.
            rule.tap("立即开通 ￥148.00")
            rule.waitForText("部署进度: pending")
            exists("状态: 待支付", "等待支付", "支付 (active)", "部署 (pending)", "完成 (pending)", "微信绑定: 未绑定")
            // No QR code appears before payment.
            rule.onNodeWithText("二维码: ", substring = true).assertDoesNotExist()

            // Marks the only order paid directly on the stub, outside the UI.
            backend.stub.markPaid(backend.stub.orderIds(backend.phone).single())
            // The poll's next tick sees the deployment done and loads the QR code.
            rule.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); has("二维码: weixin://hermes/bind") }
            rule.onNodeWithText("部署进度: deployed").assertExists()
            // Refresh reloads the order so the status text switches from pending to paid.
            rule.tap("刷新")
            rule.waitForText("状态: 已支付")
            exists("部署进度: deployed", "部署完成", "支付 (done)", "部署 (done)", "完成 (done)")
            rule.waitForText("二维码: weixin://hermes/bind", substring = true)
        }
    }
}
