/*
 * Drives MainActivity under Robolectric with a Compose test rule to check the file manager, a
 * category detail and the transcript detail. Before signing in and launching, each test sets up
 * its data in one of two ways: it writes files under the app's files directory with chosen
 * modification times, or it inserts a transcript row into the database. The assertions then read
 * on-screen text and the vertical positions of nodes.
 */
package com.ixvono.device.ui

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.ixvono.device.MainActivity
import com.ixvono.device.TestSupport
import com.ixvono.device.data.db.TranscriptEntity
import com.ixvono.device.tap
import com.ixvono.device.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15 file manager and category detail, J16 transcript detail. */
@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Milliseconds in one day; file ages are multiples of it, so p1.jpg (age 0) is the newest and
     * d1.pdf (3 days) the oldest.
     */
    private val day = 86_400_000L

    /**
     * Creates any missing parent folders, writes 2048 zero bytes and backdates the modified time
     * by ageMs, so list order depends only on the ages passed in.
     */
    private fun file(path: String, ageMs: Long) = File(TestSupport.app.filesDir, path).apply {
        parentFile!!.mkdirs(); writeBytes(ByteArray(2048)); setLastModified(System.currentTimeMillis() - ageMs)
    }

    /**
     * Top edge of the node with this text, in root coordinates; a smaller value means higher on
     * screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getBoundsInRoot().top

    @Test fun fileManagerListsEveryFileNewestFirstAndCategoryDetailOnlyItsOwn() {
        file("sounds/rec_a.wav", 2 * day)
        file("glasses/photos/p1.jpg", 0)
        file("glasses/videos/v1.mp4", day)
        file("glasses/documents/d1.pdf", 3 * day)
        TestSupport.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.tap("文件管理")
            rule.waitForText("d1.pdf")
            // The expected newest-first order is ages 0, 1, 2 and 3 days. If the tops are already
            // ascending, sorting leaves the list unchanged and the equality holds.
            val order = listOf("p1.jpg", "v1.mp4", "rec_a.wav", "d1.pdf").map { top(it) }
            assertEquals(order.sorted(), order)
            // Back leaves the file manager so the data center entry can be tapped.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.tap("数据中心")
            rule.tap("查看全部录音")
            rule.waitForText("rec_a.wav")
            // The recordings view must not show a photo stored under glasses/photos.
            rule.onNodeWithText("p1.jpg").assertDoesNotExist()
        }
    }

    @Test fun transcriptDetailShowsItsText() {
        // recordedAt and createdAt are stored here in seconds, not milliseconds.
        val now = System.currentTimeMillis() / 1000
        runBlocking {
            TestSupport.app.database.transcriptDao().insertOrIgnore(
                TranscriptEntity(fileName = "rec_b.wav", recordedAt = now, text = "下午三点讨论预算", createdAt = now)
            )
        }
        TestSupport.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("数据中心")
            rule.tap("rec_b.wav")
            rule.waitForText("转写详情")
            rule.waitForText("下午三点讨论预算")
        }
    }
}
