/*
 * Checks what the app shows at start under Robolectric. Without a login it shows the login screen.
 * With a stored token it shows the home screen and sends that token on the next backend call. The
 * second test logs in and creates an order against BackendStub before launching MainActivity, then
 * clears the token cache. It then opens the orders page and expects the pending order.
 */
package com.ixvono.device

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.ixvono.device.data.api.CreateOrderReq
import com.ixvono.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Launches MainActivity and expects the login/register text on the first screen.
     */
    @Test fun signedOutOpensOnLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("登录 / 注册").assertIsDisplayed()
        }
    }

    @Test fun storedTokenOpensHomeAndTheNextCallCarriesIt() {
        val backend = BackendStub()
        // The stub's port is written into the backend system property before the app makes any
        // login or order calls.
        System.setProperty("ixvono.backend", "http://127.0.0.1:${backend.start()}/api")
        try {
            val app = TestSupport.app
            val phone = "13800000001"
            backend.addUser(phone)
            runBlocking {
                app.userRepo.sendSmsCode(phone)
                app.userRepo.login(phone, backend.lastCode(phone)!!)
                // Creating an order here gives the orders page one entry to show later as "待支付".
                app.backendApi.createOrder(CreateOrderReq(productCode = "disk_50g"))
            }
            app.tokenCache = null   // as after a restart: only the stored token is left
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.onNodeWithText("首页").assertIsDisplayed()
                rule.onNodeWithText("AI 对话").assertIsDisplayed()
                // Opening orders makes an authenticated call, so the pending order can only appear
                // if the stored token is sent.
                rule.tap("我的订单")
                rule.waitForText("待支付")
            }
        } finally {
            // The stub is stopped in finally, so it shuts down even when an assertion fails.
            backend.stop()
        }
    }
}
