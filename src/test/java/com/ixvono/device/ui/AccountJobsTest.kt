/*
 * Drives MainActivity through the Compose test rule for sign-in and registration, the account page
 * and the membership centre, with BackendSession pointing the app's API at a local BackendStub.
 * Orders are placed through the app's own API client and paid by calling markPaid on the stub, so
 * the screen has to pick up a change made on the server side. After the activity closes, each test
 * checks the stored token or the stub's orders.
 */
package com.ixvono.device.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ixvono.device.MainActivity
import com.ixvono.device.TestSupport
import com.ixvono.device.tap
import com.ixvono.device.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2 login / register, J3 account page, J4 membership centre, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule val backend = BackendSession()
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun j2_newPhoneGetsTheCodeFilledInRegistersAndOpensHome() {
        val phone = "13900001111"
        ActivityScenario.launch(MainActivity::class.java).use {
            val phoneField = rule.onNodeWithText("手机号")
            // Ten digits first: tapping send must show the wrong-number message.
            phoneField.performTextInput(phone.dropLast(1))
            rule.tap("发送验证码")
            rule.waitForText("请输入正确的手机号")

            phoneField.performTextClearance()
            phoneField.performTextInput(phone)
            rule.onNodeWithText("昵称（新用户，可选）").performTextInput("小林")
            rule.tap("发送验证码")
            rule.waitForText("验证码已自动填入")
            // The code the stub last issued for this phone is on screen, filled into the code
            // field.
            rule.onNodeWithText(backend.stub.lastCode(phone)!!).assertExists()
            rule.tap("登录")
            rule.waitForText("首页")
        }
        // The stored token is one the stand-in issued for the newly registered phone.
        val me = runBlocking { backend.api.me() }.data!!.user!!
        assertEquals(phone to "小林", me.phone to me.nickname)
    }

    @Test fun j3_accountShowsMaskedPhoneAndThePaidTierThenLogsOut() {
        backend.signIn()
        // An unpaid three-month order exists before the page opens, so the page first shows no
        // membership.
        val orderId = backend.order("model_qwen_basic", months = 3)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("我的账户")
            rule.waitForText("138****5678")
            rule.waitForText("未开通会员")

            backend.stub.markPaid(orderId)
            rule.tap("刷新")
            // After markPaid and a refresh, the three months show as 90 days left.
            rule.waitForText("基础会员 · 剩余 90 天")

            rule.tap("退出登录")
            rule.waitForText("登录 / 注册")
        }
        // Logging out clears the stored token.
        assertNull(runBlocking { TestSupport.app.userRepo.getToken() })
    }

    @Test fun j4_membershipCentreListsProductsByTypeWithActiveSubscriptionsAndOpensAPlan() {
        backend.signIn()
        backend.order("membership_basic_month", paid = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("会员中心")
            rule.waitForText("当前订阅")
            rule.waitForText("剩余 30 天")
            listOf("会员套餐", "大模型套餐", "智能体云主机", "云盘扩容", "Token 增量包", "已拥有", "¥0.00/月", "¥599.00/1年")
                .forEach { rule.onNodeWithText(it).assertExists() }

            // The owned monthly card has no button, so the first "开通" is the yearly card's.
            rule.onAllNodesWithText("开通")[0].performScrollTo().performClick()
            rule.waitForText("待支付")
            rule.onNodeWithText("高级会员年卡").assertExists()
            rule.onNodeWithText("¥599.00").assertExists()
        }
        // Two orders: the paid monthly one placed before launch, and the one opened by the yearly
        // card's button.
        assertEquals(2, backend.stub.orderIds(backend.phone).size)
    }
}
