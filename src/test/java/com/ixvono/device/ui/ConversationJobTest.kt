/*
 * Tests the AI conversation against a local DashScopeStub and a TtsGatewayStub. Going by the texts
 * expected here, the DashScopeStub answers each message with "收到：" and the message, followed by
 * the count of today's transcripts and the count of conversation messages. Both stubs start before
 * each test and stop after it, and the recorder source is cleared then too. The screen test works
 * through MainActivity, while the others call ConversationViewModel directly and idle the main
 * looper until loading ends. In both cases the counts in each reply show what history and context
 * the view model sent.
 */
package com.ixvono.device.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.ixvono.device.MainActivity
import com.ixvono.device.TestSupport
import com.ixvono.device.await
import com.ixvono.device.data.db.TranscriptEntity
import com.ixvono.device.tap
import com.ixvono.device.ui.pages.conversation.ConversationViewModel
import com.ixvono.device.waitForText
import com.ixvono.stubs.DashScopeStub
import com.ixvono.stubs.TtsGatewayStub
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** J12 AI conversation through the screen, and the history limit of 40 that it rests on. */
@RunWith(RobolectricTestRunner::class)
class ConversationJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ai = DashScopeStub()
    private val tts = TtsGatewayStub()

    @Before fun start() {
        System.setProperty("ixvono.dashscope", "http://127.0.0.1:${ai.start()}")
        System.setProperty("ixvono.tts", "ws://127.0.0.1:${tts.start()}")
    }

    /**
     * The audio source is cleared so that no later test reads this test's samples.
     */
    @After fun stop() { ai.stop(); tts.stop(); ShadowAudioRecord.clearSource() }

    /** Like await, but also moves the main looper's clock, for the delays the view model waits on. */
    private fun until(cond: () -> Boolean) =
        rule.await(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); cond() }

    private fun has(text: String, sub: Boolean = false) =
        rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()

    @Test fun chatSpeakVoiceNoteFileClearAndBlankInput() {
        // Transcript times are in seconds here, so two days back is 172,800.
        val now = System.currentTimeMillis() / 1000
        runBlocking {
            val dao = TestSupport.app.database.transcriptDao()
            dao.insertOrIgnore(TranscriptEntity(fileName = "rec_c.wav", recordedAt = now, text = "周五交付原型", createdAt = now))
            // Two days old: neither counted nor given to the AI as today's.
            dao.insertOrIgnore(TranscriptEntity(fileName = "rec_old.wav", recordedAt = now - 172_800, text = "上周的会", createdAt = now))
        }
        TestSupport.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.tap("AI 对话")
            rule.waitForText("今日转写 1 条", substring = true)
            // Spaces only: tapping send must add no user message.
            rule.onNode(hasSetTextAction()).performTextInput("   ")
            rule.tap("发送")
            assertFalse(has("我: ", true))

            rule.onNode(hasSetTextAction()).performTextInput("你好")
            rule.tap("发送")
            // A conversation count of 1 is this message alone. The earlier transcript counts as
            // today's, and the two-day-old one does not.
            val reply = "收到：你好\n（今日转写 1 条，对话 1 条）"
            rule.waitForText("AI: $reply")

            rule.tap("朗读")
            // Done when the gateway has received exactly the reply and the button reads "朗读"
            // again. No "TTS:" error line may appear.
            until { tts.spoken == listOf(reply) && has("朗读") }
            assertFalse(has("TTS:", true))

            // One second of a 440 Hz tone, then silence until the recorder stops on its own.
            var n = 0
            // Each read waits 20 ms and fills len / 2 samples, low byte first: 16,000 samples of
            // tone (one second at 16 kHz), then zeros.
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                    Thread.sleep(20)
                    for (i in 0 until len / 2) {
                        val v = if (n++ < 16000) (8000 * sin(2 * PI * 440 * n / 16000)).toInt() else 0
                        b[off + 2 * i] = v.toByte(); b[off + 2 * i + 1] = (v shr 8).toByte()
                    }
                    return len
                }
            })
            rule.tap("语音")
            // By now there are three messages: the first question, its reply, and the voice note's
            // transcript sent as a user message.
            until { has("AI: 收到：录音 ", true) && has("对话 3 条", true) }
            assertTrue(has("我: 录音 ", true) && has("秒：1 段语音", true))

            // A text file from the app's own FileProvider, handed back to the picker's request.
            val notes = File(TestSupport.app.filesDir, "notes.txt").apply { writeText("周五交付原型") }
            // getUriForFile throws unless this authority belongs to a configured FileProvider.
            val uri = FileProvider.getUriForFile(TestSupport.app, "com.ixvono.device.fileprovider", notes)
            rule.tap("图片/文件")
            // The picker's intent is taken from the activity and answered with the file's URI, as
            // if the user had chosen it.
            scenario.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            until { has("AI: 收到：请分析以下文件内容", true) }
            assertTrue(has("我: [文件: notes.txt]") && !has("文件处理失败", true))

            // Clearing removes every message, the user's and the AI's alike.
            rule.tap("清空")
            assertFalse(has("我: ", true) || has("AI: ", true))
        }
    }

    @Test fun aMessageSentWhileAReplyStreamsKeepsThePartialReplyBeforeIt() {
        // Pauses between reply chunks leave time to send the second question while the first reply
        // streams.
        ai.chunkPauseMs = 200
        val vm = ConversationViewModel(TestSupport.app)
        vm.sendTextAsUser("第一问") // as a voice note's transcript does, while the reply may stream
        TestSupport.idleUntil { vm.uiState.value.streamingText.isNotEmpty() }
        vm.sendTextAsUser("第二问")
        TestSupport.idleUntil { !vm.uiState.value.isLoading }
        val texts = vm.uiState.value.messages.map { it.text }
        // Four messages: the first question, its reply cut where the second question arrived, the
        // second question, and its full reply.
        assertEquals(texts.toString(), 4, texts.size)
        val (q1, partial, q2, reply) = texts
        assertEquals(listOf("第一问", "第二问"), listOf(q1, q2))
        // The kept partial is a non-empty prefix of the first full reply.
        assertTrue(partial, partial.isNotEmpty() && "收到：第一问\n（今日转写 0 条，对话 1 条）".startsWith(partial))
        // A count of 3 is the first question, the kept partial and the second question.
        assertEquals("收到：第二问\n（今日转写 0 条，对话 3 条）", reply)
    }

    @Test fun historySentToTheAiKeepsTheLast40Messages() {
        val vm = ConversationViewModel(TestSupport.app)
        // 21 rounds: before the last send there are 40 messages, and the 21st question makes 41.
        // The reply's count of 40 shows that the history was cut to the last 40.
        for (i in 1..21) {
            vm.onInputChanged("第${i}问"); vm.sendMessage()
            // Each reply finishes before the next question is sent, so every round adds exactly
            // two messages.
            TestSupport.idleUntil { !vm.uiState.value.isLoading }
        }
        assertEquals("收到：第21问\n（今日转写 0 条，对话 40 条）", vm.uiState.value.messages.last().text)
    }
}
