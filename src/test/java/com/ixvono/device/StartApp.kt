/*
 * Starts each stub and publishes its address in a system property. Grants the Bluetooth, location
 * and audio permissions, then launches MainActivity. After the UI is idle, it walks the unmerged
 * semantics tree to collect every text in depth-first order. It then draws the activity's decor
 * view into a bitmap for the PNG. The stubs are stopped in finally whatever the outcome.
 */
package com.ixvono.device

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.ixvono.stubs.BackendStub
import com.ixvono.stubs.DashScopeStub
import com.ixvono.stubs.GlassesStub
import com.ixvono.stubs.PendantStub
import com.ixvono.stubs.TtsGatewayStub
import com.ixvono.stubs.WifiRadioShadow
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a new user meets it: the stand-ins of stubs/ serve the backend, the AI and TTS
 * endpoints and the two devices, MainActivity opens under Robolectric, the first screen's text is
 * printed and its picture written to target/app-start.png. Run with `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WifiRadioShadow::class])
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // Each stub's start returns its port. The port is written into a system property: http for
        // the backend and AI, ws for TTS, and a plain host:port for the two devices.
        val backend = BackendStub(); val ai = DashScopeStub(); val tts = TtsGatewayStub()
        val pendant = PendantStub(); val glasses = GlassesStub()
        System.setProperty("ixvono.backend", "http://127.0.0.1:${backend.start()}/api")
        System.setProperty("ixvono.dashscope", "http://127.0.0.1:${ai.start()}")
        System.setProperty("ixvono.tts", "ws://127.0.0.1:${tts.start()}")
        System.setProperty("ixvono.esp32", "127.0.0.1:${pendant.start()}")
        System.setProperty("ixvono.glass", "127.0.0.1:${glasses.start()}")
        // Permissions are granted before launch, so the app sees them as already held when it
        // starts.
        shadowOf(TestSupport.app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
        )
        try {
            ActivityScenario.launch(MainActivity::class.java).use { sc ->
                rule.waitForIdle()
                // The recursive walk visits a node's own texts before its children, so the printed
                // order follows the semantics tree.
                val texts = mutableListOf<String>()
                fun walk(n: SemanticsNode) {
                    n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                    n.children.forEach(::walk)
                }
                // The unmerged tree keeps child texts as separate nodes, so text that merged nodes
                // would combine is collected one piece at a time.
                walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                println("First screen: " + texts.joinToString(" | "))
                val shot = File("target/app-start.png")
                sc.onActivity { a ->
                    val v = a.window.decorView
                    // The bitmap takes the decor view's current size, so the view must already be
                    // laid out; a zero width or height makes createBitmap throw.
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: ${shot.absolutePath}")
            }
        } finally {
            // All five stubs are stopped even if the launch or screenshot fails.
            backend.stop(); ai.stop(); tts.stop(); pendant.stop(); glasses.stop()
        }
    }
}
