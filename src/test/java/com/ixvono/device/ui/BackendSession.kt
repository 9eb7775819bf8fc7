package com.ixvono.device.ui

import com.ixvono.device.TestSupport
import com.ixvono.device.data.api.BundleOrderReq
import com.ixvono.device.data.api.CreateOrderReq
import com.ixvono.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The backend stand-in on a free port with `ixvono.backend` pointed at it, for the account, store
 * and order job tests. [signIn] signs [phone] in through the app's own UserRepository, so the
 * stored token is one the stand-in issued.
 */
class BackendSession : ExternalResource() {
    val stub = BackendStub()
    val phone = "13812345678"
    /**
     * A getter, so it always reaches the current test's application.
     */
    val api get() = TestSupport.app.backendApi

    /**
     * Set before the test body runs, so the app built during the test sees the stub's free port.
     */
    override fun before() { System.setProperty("ixvono.backend", "http://127.0.0.1:${stub.start()}/api") }
    /**
     * Cleared so later tests do not reach a stopped port.
     */
    override fun after() { stub.stop(); System.clearProperty("ixvono.backend") }

    fun signIn() = runBlocking {
        stub.addUser(phone)
        // The code comes from the stub's own record, as a user would read it from the SMS.
        TestSupport.app.userRepo.run { sendSmsCode(phone); login(phone, stub.lastCode(phone)!!) }
    }

    /** An order the user placed earlier, paid by the test's own call when [paid]. */
    fun order(productCode: String, months: Int = 1, paid: Boolean = false) =
        settle(runBlocking { api.createOrder(CreateOrderReq(productCode, months = months)) }.data!!.order!!.id!!, paid)

    fun bundle(model: String, host: String, period: String, paid: Boolean = true) =
        settle(runBlocking { api.createBundleOrder(BundleOrderReq(model, host, period)) }.data!!.order!!.id!!, paid)

    /**
     * Returns the order id whether or not it was marked paid.
     */
    private fun settle(id: Long, paid: Boolean) = id.also { if (paid) stub.markPaid(it) }
}
