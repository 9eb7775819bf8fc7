package com.ixvono.device

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared by the job tests: the app under test, a signed-in start, and waits on the screen. */
object TestSupport {
    /**
     * A getter, not a stored value: Robolectric makes a new application per test, and a cached one
     * would be an earlier test's.
     */
    val app: IxvonoApp get() = ApplicationProvider.getApplicationContext()

    /** Each test starts signed out (see [TestApp]); this stores a token as a login would. */
    fun signIn(token: String = "test-token") = runBlocking { app.prefsManager.setUserToken(token) }

    /** For tests without a screen: lets the main looper run until [condition] holds or [timeoutMs] passes; the caller asserts. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Idling runs work posted to the main looper, and the sleep lets background threads
        // progress. On timeout it simply returns, so the caller's assertion reports the failure.
        while (!condition() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
}

/** Under Robolectric the main looper runs only when idled, so each check first lets it run. */
fun ComposeTestRule.await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Under Robolectric this also runs the main looper, so each check sees posted work.
        waitForIdle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) {
            // Printing the tree can itself throw, for example with no compose root. The message
            // then carries that error instead of masking the timeout.
            val tree = try { onRoot(useUnmergedTree = true).printToString() } catch (e: Throwable) { e.toString() }
            throw AssertionError("condition not met in $timeoutMs ms; screen:\n$tree")
        }
        Thread.sleep(20)
    }
}

/**
 * Exact match unless [substring]; waits for at least one node.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    await(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls to a control by its text and clicks it. */
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    // Needs exactly one match; text shown twice fails here.
    val node = onNodeWithText(text)
    // performScrollTo throws AssertionError when the node has no scrollable ancestor. That case is
    // ignored and the click still happens.
    try { node.performScrollTo() } catch (_: AssertionError) { /* not inside a scrolling container */ }
    node.performClick()
    waitForIdle()
}
