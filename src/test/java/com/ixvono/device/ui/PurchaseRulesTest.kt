/*
 * Checks the plain rules behind the account and order screens: the pricing fields of
 * CheckoutViewModel.UiState, tier and increment gating in SettingsViewModel.UiState, plan and host
 * selection for a pro member, and the period, status and time label functions. Products and
 * subscriptions are built directly with small helpers. Only the selection test signs in, seeds a
 * bundle through BackendSession and waits for a real SettingsViewModel to load.
 */
package com.ixvono.device.ui

import com.ixvono.device.TestSupport
import com.ixvono.device.data.api.Product
import com.ixvono.device.data.api.ProductAttrs
import com.ixvono.device.data.api.Subscription
import com.ixvono.device.ui.pages.membership.periodLabel
import com.ixvono.device.ui.pages.orders.CheckoutViewModel
import com.ixvono.device.ui.pages.orders.formatTime
import com.ixvono.device.ui.pages.orders.statusLabel
import com.ixvono.device.ui.pages.settings.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pricing, tier, selection and label rules the account and order jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {
    @get:Rule val backend = BackendSession()

    /**
     * Builds a product with an optional tier in attrs and an optional monthly price as a yuan
     * string.
     */
    private fun product(code: String, type: String, tier: String? = null, yuan: String? = null) =
        Product(code = code, type = type, priceYuan = yuan, attrs = tier?.let { ProductAttrs(it) })
    /**
     * Defaults to an active subscription with 30 days left.
     */
    private fun sub(p: Product, days: Int = 30, status: String = "active") = Subscription(product = p, status = status, remainingDays = days)
    private val basicPlan = product("model_qwen_basic", "model_plan", "basic")
    private val host = product("host_2c4g", "cloud_host")

    @Test fun checkoutPricesEachPeriodFromBothMonthlyPrices() {
        // Monthly prices of 99 and 59, so one month totals 158.00 with nothing saved.
        val s = CheckoutViewModel.UiState(modelProduct = product("m", "model_plan", yuan = "99.00"), hostProduct = product("h", "cloud_host", yuan = "59.00"))
        val monthly = listOf("99.00", "59.00", "158.00", "158.00", "0.00", "30")
        // model, host, original, final, saved, days; an unknown key is priced as monthly
        mapOf(
            "monthly" to monthly, "weekly" to monthly,
            "quarterly" to listOf("267.30", "159.30", "474.00", "426.60", "47.40", "90"),
            "yearly" to listOf("950.40", "566.40", "1896.00", "1516.80", "379.20", "365"),
        ).forEach { (period, want) ->
            val p = s.copy(period = period)
            // Quarterly is 3 months at 10% off: 99×3 = 297 becomes 267.30 and 59×3 = 177 becomes
            // 159.30, so 474.00 less 47.40. Yearly is 12 months at 20% off: 1188 becomes 950.40
            // and 708 becomes 566.40, so 1896.00 less 379.20.
            assertEquals(period, want, with(p) { listOf(modelDiscounted, hostDiscounted, originalTotal, finalTotal, saved, "$periodDays") })
        }
        // ready requires both products; dropping the host makes it false.
        assertTrue(s.ready)
        assertFalse(s.copy(hostProduct = null).ready)
    }

    @Test fun tierComesFromActiveSubscriptionsAndGatesTheIncrements() {
        fun state(vararg subs: Subscription) = SettingsViewModel.UiState(subscriptions = subs.toList())
        // With no subscriptions the tier is an empty string.
        assertEquals("", state().membershipTier)
        assertEquals("basic" to 30, state(sub(basicPlan)).run { membershipTier to memberRemainingDays })
        // A cloud host outranks a basic plan, and the days are the host's.
        assertEquals("pro" to 365, state(sub(basicPlan), sub(host, 365)).run { membershipTier to memberRemainingDays })
        // A host with zero remaining days and an expired basic plan both leave the tier empty.
        assertEquals("", state(sub(host, 0), sub(basicPlan, status = "expired")).membershipTier)

        val increments = listOf(product("model_deepseek_v4_flash", "token_plan", "pro"), product("model_qwen_10m", "token_plan", "basic"))
        // With no tier only the basic increment is open, and a basic tier keeps it that way. A pro
        // host opens the pro increment and closes the basic one.
        assertEquals(listOf(false, true), increments.map(state()::isIncrementAvailable))
        assertEquals(listOf(false, true), increments.map(state(sub(basicPlan))::isIncrementAvailable))
        assertEquals(listOf(true, false), increments.map(state(sub(host))::isIncrementAvailable))
    }

    @Test fun aProMemberCanOnlyToggleTheOwnedPlanAndHost() {
        backend.signIn()
        backend.bundle("model_qwen_max_pro", "host_2c4g", "monthly")
        val vm = SettingsViewModel(TestSupport.app)
        val selection = { vm.uiState.value.run { selectedModelPlanCode to selectedHostCode } }
        // The view model loads asynchronously, so the test idles until a host code is selected
        // before reading.
        TestSupport.idleUntil { selection().second.isNotEmpty() }
        assertEquals("model_qwen_max_pro" to "host_2c4g", selection())

        // A member who owns a plan and host cannot switch to others; both selections stay
        // unchanged.
        vm.selectModelPlan("model_deepseek_pro"); vm.selectHost("host_4c8g")
        assertEquals("model_qwen_max_pro" to "host_2c4g", selection())
        // Choosing the owned plan and host again clears each selection to an empty code.
        vm.selectModelPlan("model_qwen_max_pro"); vm.selectHost("host_2c4g")
        assertEquals("" to "", selection())
    }

    @Test fun cardsAndOrdersLabelTheirPeriodsStatusesAndTimes() {
        // The card writes "¥9.9/" before the label, so the label carries no slash of its own.
        assertEquals(listOf("月", "7天", "月", "月", "1年", "2年"), listOf(null, 7, 30, 90, 365, 730).map(::periodLabel))
        assertEquals(
            listOf("待支付", "已支付", "已取消", "已过期", "refunded", ""),
            listOf("pending", "paid", "cancelled", "expired", "refunded", null).map(::statusLabel),
        )
        // A timestamp with an offset is cut to date, hours and minutes. A value too short to parse
        // comes back as it was, and null becomes empty.
        assertEquals(listOf("2024-05-01 09:30", "2024-05", ""), listOf("2024-05-01T09:30:00+08:00", "2024-05", null).map(::formatTime))
    }
}
