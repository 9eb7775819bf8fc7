/*
 * Runs the pendant and glasses jobs end to end on MainActivity. PendantStub, GlassesStub and
 * BackendStub serve on local ports, WifiRadioShadow is installed, and the Bluetooth and location
 * permissions are granted. The screen is driven through click and waitUntil, which step the main
 * looper, the Compose clock and real time together, so screen updates and delayed work keep moving
 * while the test waits. Results are checked on the files under filesDir, on the stubs' command and
 * download logs, and on the orchestrators' state. start signs in before each test, and stop
 * cancels both orchestrators before the servers close.
 */
package com.ixvono.device.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import com.ixvono.device.MainActivity
import com.ixvono.device.TestSupport
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.crypto.Crypto
import com.ixvono.device.service.Esp32SyncOrchestrator
import com.ixvono.device.service.GlassPhotoService
import com.ixvono.device.service.GlassSyncOrchestrator
import com.ixvono.stubs.BackendStub
import com.ixvono.stubs.GlassesStub
import com.ixvono.stubs.PendantStub
import com.ixvono.stubs.WifiRadioShadow
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The device jobs J14, J17–J21 and J23 against the pendant and glasses stand-ins. */
@OptIn(ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiRadioShadow::class])
class DeviceJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val pendant = PendantStub()
    private val glasses = GlassesStub()
    private val backend = BackendStub()
    private val app get() = TestSupport.app
    private val sounds get() = File(app.filesDir, "sounds")
    /**
     * Drives openDialog's periodic layout. It is shut down first in stop, so no further posts
     * reach the main looper.
     */
    private val display = Executors.newSingleThreadScheduledExecutor()

    @Before fun start() {
        // Granted up front, so no runtime permission check fails while connecting.
        shadowOf(app as Application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // The device addresses take host:port, while the backend takes a full URL ending in /api.
        // Each stub's start returns the port it listens on.
        System.setProperty("ixvono.esp32", "127.0.0.1:${pendant.start()}")
        System.setProperty("ixvono.glass", "127.0.0.1:${glasses.start()}")
        System.setProperty("ixvono.backend", "http://127.0.0.1:${backend.start()}/api")
        // As on a fresh install: no key shared with a pendant yet (the preferences outlive a test).
        runBlocking { app.deviceRepo.setHttpAesKey(null) }
        // Stores a token, so the app opens signed in.
        TestSupport.signIn()
    }

    @After fun stop() {
        display.shutdownNow()
        // Both orchestrators are cancelled before the stubs stop, so no sync keeps calling a
        // closed port.
        app.esp32SyncOrchestrator.cancel()
        app.glassSyncOrchestrator.cancel()
        pendant.stop(); glasses.stop(); backend.stop()
    }

    @Test fun dataCentreSyncBringsRecordingsPhotosVideosAndDocumentsInByDate() { // J14, J19
        // Expected contents, keyed by local file name and read from the stubs before any sync
        // runs.
        val recs = pendant.files.associate { local(it) to pendant.recording(it)!!.data }
        val media = glasses.files.associateWith { glasses.file(it)!!.data }
        ActivityScenario.launch(MainActivity::class.java).use {
            click("数据中心")
            // The connectivity shadow's registered network callbacks, counted before the sync
            // starts.
            val requests = Shadow.extract<ShadowConnectivityManager>(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            val before = requests.size
            click("同步")
            // Waits up to 150 s for both syncs: the documents are counted, the cancel button is
            // gone, and both progress counts are full.
            waitUntil(150_000, "both syncs") { shown("文档 1") && !shown("取消同步") && shown("吊坠 3 / 3  |  眼镜 4 / 4") }
            // One hotspot request stays, the other released; the glasses' own file count is kept.
            assertEquals(before + 1, requests.size)
            assertEquals(media.size, app.glassSyncOrchestrator.state.value.deviceFileCount)
            recs.forEach { (n, d) -> assertArrayEquals(n, d, File(sounds, n).readBytes()) }
            // Only the three recordings remain: no .tmp or other file is left in sounds.
            assertEquals(recs.keys, sounds.list()!!.toSet())
            // Each glasses file goes to the folder for its extension and must match the stub's
            // bytes.
            for ((dir, ext) in listOf("photos" to ".jpg", "videos" to ".mp4", "documents" to ".txt")) {
                val mine = media.filterKeys { it.endsWith(ext) }
                assertEquals(mine.keys, File(app.filesDir, "glasses/$dir").list()!!.toSet())
                mine.forEach { (n, d) -> assertArrayEquals(n, d, File(app.filesDir, "glasses/$dir/$n").readBytes()) }
            }
            assertTrue(shown("录音 3") && shown("图片 2") && shown("录像 1"))
            val day = SimpleDateFormat("yyyy年MM月dd日")
            val today = "今天 · " + day.format(Date())
            // Today's group line shows three files and their total size in KB, by integer
            // division.
            assertTrue(shown(today) && shown("3 个 · ${recs.values.sumOf { it.size } / 1024} KB"))

            // The oldest recording dated three days back, then the next one deleted: two date groups remain.
            val (old, mid, new) = recs.keys.sorted()
            val then = System.currentTimeMillis() - 3 * 86_400_000L
            File(sounds, old).setLastModified(then)
            rule.onNode(hasText("删除") and hasAnyAncestor(hasText(mid))).performScrollTo().performClick()
            waitUntil(what = "delete") { shown("录音 2") }
            assertTrue(!File(sounds, mid).exists())
            // old now forms its own dated group, and today's group holds only new.
            assertTrue(shown(day.format(Date(then))) && shown("1 个 · ${recs[old]!!.size / 1024} KB"))
            assertTrue(shown(today) && shown("1 个 · ${recs[new]!!.size / 1024} KB"))

            // Played from its own file (the player knows no other path).
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(sounds, new).path), ShadowMediaPlayer.MediaInfo(60_000, 0))
            click("播放")
            waitUntil(what = "playing") { shown("停止") }
            click("停止")
            waitUntil(what = "stopped") { shown("播放") }
        }
    }

    @Test fun deviceManagerConnectsDiagnosesSyncsTakesAPhotoAndActivationIsRefused() { // J17, J18, J20, J21
        // Three pendant recordings: one to resume, one whose download the stub corrupts, and one
        // plain.
        val (resumed, corrupt, plain) = pendant.files
        val data = pendant.files.associateWith { pendant.recording(it)!!.data }
        pendant.corrupt(corrupt)
        // Size of the earlier partial download. The resume must start from this offset.
        val part = 4000
        sounds.mkdirs()
        File(sounds, local(resumed) + ".tmp").writeBytes(data[resumed]!!.copyOf(part)) // an earlier, broken-off download
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            click("设备管理")
            click("连接")
            // Connected means the stub sees a link and the screen offers the disconnect button.
            waitUntil(what = "pendant") { pendant.isConnected && shown("断开") }

            // J21: the pendant's wifi_stats (no hotspot session yet), samples while polling, then old firmware.
            click("耗电诊断")
            click("获取统计数据")
            // The first manual fetch yields exactly one sample.
            waitUntil(what = "stats") { shown("本次开机尚未开启过 WiFi", substring = true) && shown("（最近1个采样）") }
            click("开启轮询 (3s)")
            // Polling adds a second sample.
            waitUntil(what = "samples") { shown("（最近2个采样）") }
            // Stopped and started again within the loop's 3 s wait: still one poll every 3 s.
            click("停止轮询"); click("开启轮询 (3s)")
            val polls = { pendant.commands.count { it == "wifi_stats" } }
            val (sent, t0) = polls() to rule.mainClock.currentTime
            // Nine seconds on the Compose clock, measured from the restart.
            waitUntil(what = "9 s of polling") { rule.mainClock.currentTime >= t0 + 9_000 }
            // One loop at 3 s makes at most three polls in 9 s. A second loop running beside the
            // new one would send more.
            assertTrue("${polls() - sent} polls", polls() - sent <= 3)
            pendant.wifiStatsSupported = false
            // Once wifi_stats is refused, the next poll must show the firmware notice.
            waitUntil(what = "notice") { shown("⚠️ 固件需升级，请断电重启重新连接") }
            // Back to the device page for the sync buttons.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            // J18: the pendant still holds an earlier pairing's key and this install's first key is lost on the
            // link, so nothing can be read; the next sync sends a key again.
            pendant.httpKey = Crypto.randomKeyB64()
            // The next set_http_key is dropped, so the pendant keeps its own key and nothing it
            // sends can be decrypted.
            pendant.loseNext("set_http_key")
            click("同步录音")
            waitUntil(60_000, "unreadable sync") { "sync_done" in pendant.commands }
            // That sync ends with sync_done and no download at all.
            assertTrue(pendant.downloads.isEmpty())
            // Decrypted and CRC-checked, each deleted on the pendant once here; the corrupt one left there, the partial one resumed.
            click("同步录音")
            waitUntil(90_000, "pendant sync") {
                // Requiring a download as well keeps the first sync's end from satisfying this
                // wait.
                pendant.downloads.isNotEmpty() && app.esp32SyncOrchestrator.state.value.phase == Esp32SyncOrchestrator.Phase.COMPLETE
            }
            // The resent key is now set on the pendant.
            assertNotNull(pendant.httpKey)
            // Only the corrupt recording remains on the pendant.
            assertEquals(listOf(corrupt), pendant.files)
            assertEquals(setOf(local(resumed), local(plain)), sounds.list()!!.toSet())
            for (f in listOf(resumed, plain)) assertArrayEquals(f, data[f], File(sounds, local(f)).readBytes())
            // The resumed file was fetched once, from offset 4000, which the stub logs as
            // name@offset.
            assertEquals(listOf("$resumed@$part"), pendant.downloads.filter { it.startsWith(resumed) })

            click("连接")
            // Two disconnect buttons show once both devices are linked.
            waitUntil(what = "glasses") { glasses.isConnected && count("断开") == 2 }
            click("同步照片")
            waitUntil(what = "glasses sync") { 0x63 in glasses.commands } // AP Wi-Fi on: the sync is under way
            app.glassSyncOrchestrator.cancel()
            // Cancelling sends 0x63 a second time.
            waitUntil(what = "AP off") { glasses.commands.count { it == 0x63 } == 2 }

            // J20: an error page is no photo; then the photo just taken is the one fetched.
            glasses.mediaBusy = true
            // With the media side busy, the capture returns null and the service reports ERROR.
            assertNull(inBackground { app.glassPhotoService.captureAndDownload(GlassSyncOrchestrator.GLASS_SSID, GlassSyncOrchestrator.GLASS_PWD) })
            assertEquals(GlassPhotoService.State.ERROR, app.glassPhotoService.progress.value.state)
            glasses.mediaBusy = false
            val photo = inBackground {
                app.glassPhotoService.captureAndDownload(GlassSyncOrchestrator.GLASS_SSID, GlassSyncOrchestrator.GLASS_PWD)
            }
            // The first file the stub lists is the one expected. The download is saved as "glass_"
            // plus its name.
            val newest = glasses.files.first()
            assertEquals("glass_$newest", photo!!.name)
            assertArrayEquals(glasses.file(newest)!!.data, photo.readBytes())

            click("断开")
            // Each click takes the first disconnect button shown, so each tap releases one device.
            click("断开")
            waitUntil(what = "released") { !pendant.isConnected && !glasses.isConnected && count("连接") == 2 }

            // The activation dialog is opened through openDialog, so its window keeps being laid
            // out.
            openDialog { click("激活设备") }
            rule.onNodeWithText("激活码").performTextInput("abcd1234")
            click("激活")
            // The lowercase code typed in appears in uppercase beside the refusal.
            waitUntil(what = "refusal") { shown("激活码无效") && shown("ABCD1234") }
        }
    }

    @Test fun fiveFailedDownloadsInARowEndThePendantSyncInError() { // J18
        // Eight corrupt recordings, more than the five failures in a row that end the sync.
        repeat(8) { pendant.addRecording(1) }
        pendant.files.forEach(pendant::corrupt)
        ActivityScenario.launch(MainActivity::class.java).use {
            click("设备管理")
            click("连接")
            waitUntil(what = "pendant") { pendant.isConnected && shown("断开") }
            click("同步录音")
            // The pendant still receives sync_done, but the phase is ERROR.
            waitUntil(150_000, "end of sync") { "sync_done" in pendant.commands }
            assertEquals(Esp32SyncOrchestrator.Phase.ERROR, app.esp32SyncOrchestrator.state.value.phase)
        }
    }

    @Test fun foregroundConnectsAndSetsTheClockBackgroundReleasesOnlyWithNoSync() { // J23
        // Installs androidx startup's provider, so ProcessLifecycleOwner tracks foreground and
        // background in this test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixvono.device.androidx-startup")
        // Seconds, the unit of the pendant's synced time.
        val before = System.currentTimeMillis() / 1000
        // Launching brings the process to the foreground, which must connect both devices and set
        // the pendant's clock without a tap.
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            waitUntil(what = "auto connect") { pendant.isConnected && glasses.isConnected && pendant.syncedTime != null }
            // The time set on the pendant falls between the test's start and now.
            assertTrue(pendant.syncedTime!! in before..System.currentTimeMillis() / 1000)

            click("设备管理")
            click("同步录音")
            waitUntil(what = "sync") { app.esp32SyncOrchestrator.state.value.phase != Esp32SyncOrchestrator.Phase.IDLE }
            toBackground(sc)
            // Going to the background during a sync keeps both links.
            assertTrue("kept while syncing", pendant.isConnected && glasses.isConnected)

            sc.moveToState(Lifecycle.State.RESUMED)
            app.esp32SyncOrchestrator.cancel()
            toBackground(sc)
            // With the sync cancelled, going to the background releases both devices.
            waitUntil(what = "released") { !pendant.isConnected && !glasses.isConnected }
            assertEquals(BleManager.State.DISCONNECTED, app.esp32Ble.state.value)
            assertEquals(BleManager.State.DISCONNECTED, app.glassBle.state.value)

            // J14: when the pendant connects again, the data centre reads its recordings anew.
            sc.moveToState(Lifecycle.State.RESUMED)
            // Returning to the foreground reconnects the pendant.
            waitUntil(what = "connect") { pendant.isConnected }
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            click("数据中心")
            waitUntil(what = "list") { shown("录音 ", substring = true) && !shown("加载中...") }
            toBackground(sc)
            waitUntil(what = "released") { !pendant.isConnected }
            // Written while the app is in the background. The list must show this file after
            // resuming.
            sounds.mkdirs(); File(sounds, "rec_late.wav").writeBytes(ByteArray(2048)) // kept while the list was shown
            sc.moveToState(Lifecycle.State.RESUMED)
            waitUntil(what = "new recording") { shown("rec_late.wav") }
        }
    }

    /**
     * last_sync_time is read straight from the preferences, before and after the sync.
     */
    @Test fun aSyncThatRunsOutOfTimeIsNotRecordedAsTheLastSync() { // J14
        val last = { runBlocking { app.prefsManager.getString("last_sync_time", "0") } }
        val before = last()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("数据中心")
            click("同步")
            // The data centre waits up to 10 minutes for each device's sync; both run longer here.
            waitUntil(what = "pendant sync") { app.esp32SyncOrchestrator.state.value.phase != Esp32SyncOrchestrator.Phase.IDLE }
            // Eleven minutes of main-looper time, one minute past the pendant's limit. The glasses
            // get the same below.
            idle(Duration.ofMinutes(11))
            waitUntil(what = "glasses sync") { app.glassSyncOrchestrator.state.value.phase != GlassSyncOrchestrator.Phase.IDLE }
            idle(Duration.ofMinutes(11))
            app.esp32SyncOrchestrator.cancel(); app.glassSyncOrchestrator.cancel()
            waitUntil(what = "sync end") { !shown("取消同步") }
            // A timed-out sync leaves last_sync_time unchanged.
            assertEquals(before, last())
        }
    }

    /**
     * Opens a dialog with [open]. Robolectric never draws the dialog's window, so a relayout that
     * Compose leaves to the draw would stay pending; while the test runs, the window is laid out
     * every 20 ms as a display's frames would.
     */
    private fun openDialog(open: () -> Unit) {
        open()
        waitUntil(what = "dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val decor = ShadowDialog.getLatestDialog().window!!.decorView
        // Lays out every ViewRootForTest in the dialog's view tree, depth first.
        fun finish(v: View) {
            if (v is ViewRootForTest) v.measureAndLayoutForTest()
            if (v is ViewGroup) for (i in 0 until v.childCount) finish(v.getChildAt(i))
        }
        val main = Handler(Looper.getMainLooper())
        // Posted to the main looper, so layout runs on the main thread while the test thread
        // waits.
        display.scheduleAtFixedRate({ main.post { finish(decor) } }, 0, 20, TimeUnit.MILLISECONDS)
    }

    /**
     * For example, "/rec/a.wav" becomes "rec_a.wav".
     */
    private fun local(path: String) = path.trimStart('/').replace('/', '_')

    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /** Runs the main looper and the composition's clock in step with real time until [cond] holds. */
    private fun waitUntil(timeoutMs: Long = 20_000, what: String, cond: () -> Boolean) {
        // Each step idles the main looper for 50 ms, advances the Compose clock by 50 ms and
        // sleeps 50 ms of real time, so delayed posts, animations and other threads all move
        // forward. On timeout, the printed screen tree goes into the error.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) {
                val screen = runCatching { rule.onRoot(useUnmergedTree = true).printToString() }.getOrElse { it.toString() }
                throw AssertionError("no $what in $timeoutMs ms; screen:\n$screen")
            }
            idle(Duration.ofMillis(50))
            runCatching { rule.mainClock.advanceTimeBy(50) }
            Thread.sleep(50)
        }
    }

    private fun <T> inBackground(block: suspend () -> T): T {
        // Runs on IO while waitUntil keeps the main looper moving. await then returns the result
        // or rethrows the block's failure.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitUntil(60_000, "background call") { job.isCompleted }
        return runBlocking { job.await() }
    }

    private fun count(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    private fun shown(text: String, substring: Boolean = false) = count(text, substring) > 0

    private fun click(text: String) {
        waitUntil(what = text) { shown(text) }
        // The first match is used when several nodes carry the text. Scrolling fails outside a
        // scroll container, and that failure is ignored.
        val node = rule.onAllNodesWithText(text)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun toBackground(sc: ActivityScenario<MainActivity>) {
        sc.moveToState(Lifecycle.State.CREATED)
        // ProcessLifecycleOwner reports the background only after its own delay, which the looper
        // idling in waitUntil lets pass.
        waitUntil(what = "background") { ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.CREATED }
    }
}
