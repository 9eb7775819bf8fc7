/*
 * Checks the data rules under the file and transcript jobs on Robolectric's application: the
 * transcript DAO on a database from IxvonoDatabase.forTest, FileRepository over files written
 * under filesDir, and DataCenterViewModel's day groups over recordings in filesDir/sounds. Each
 * test builds its own rows or files first and only then reads them back through the DAO, the
 * repository or the view model's state, so every assertion follows from the inputs set up just
 * above it.
 */
package com.ixvono.device.data

import com.ixvono.device.TestSupport
import com.ixvono.device.data.db.IxvonoDatabase
import com.ixvono.device.data.db.TranscriptEntity
import com.ixvono.device.repository.FileRepository
import com.ixvono.device.repository.FileRepository.Category
import com.ixvono.device.ui.pages.datacenter.DataCenterViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the file and transcript jobs: Room queries, file categories, data-centre date groups. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app = TestSupport.app

    /**
     * The defaults give a row that waits for cloud sync, with text and a status other than Done.
     * Each call below changes one field, so a row that drops out of a query shows which field that
     * query filters on.
     */
    private fun row(name: String, at: Long, text: String? = "t", status: String? = "NotAudio", synced: Int = 0) =
        TranscriptEntity(fileName = name, recordedAt = at, text = text, asrStatus = status, cloudSynced = synced, createdAt = at)

    @Test fun transcriptQueries() = runBlocking {
        val dao = IxvonoDatabase.forTest(app).transcriptDao()
        assertTrue(dao.insertOrIgnore(row("a.wav", 100)) > 0)
        // The same fileName again returns -1 and does not overwrite: the text read back next is
        // still the first row's "t".
        assertEquals(-1L, dao.insertOrIgnore(row("a.wav", 999, text = "again")))
        assertEquals(1, dao.countByFileName("a.wav"))
        assertEquals("t", dao.getByFileName("a.wav")!!.text)

        dao.insertOrIgnore(row("b.wav", 50))
        dao.insertOrIgnore(row("c.wav", 200, text = null))
        dao.insertOrIgnore(row("d.wav", 300, status = "Done"))
        dao.insertOrIgnore(row("e.wav", 10, synced = 1))
        // Of five rows only b (50) and a (100) are pending, oldest first: c has null text, d is
        // Done and e is already synced.
        assertEquals(listOf("b.wav", "a.wav"), dao.listPendingCloudSync(10).map { it.fileName })
        dao.setCloudSynced("b.wav", 1)
        assertEquals(listOf("a.wav"), dao.listPendingCloudSync(10).map { it.fileName })

        assertEquals(3, dao.countSince(100))   // inclusive bound: a (100), c (200), d (300)
        // getSince keeps the same inclusive bound and returns its rows oldest first.
        assertEquals(listOf("a.wav", "c.wav", "d.wav"), dao.getSince(100).map { it.fileName })
        assertEquals(listOf("a.wav", "c.wav", "d.wav"), dao.getRecent(3).map { it.fileName })   // newest three, oldest first
    }

    @Test fun filesAreSortedIntoTheirCategories() {
        fun put(path: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeText("x") }
        // The .tmp file must not appear among the recordings listed below.
        put("sounds/r.wav"); put("sounds/partial.wav.tmp")
        put("glasses/photos/p.jpg"); put("glasses/videos/v.mp4"); put("glasses/documents/d.txt")
        val repo = FileRepository(app)
        // Recordings under sounds report the source "esp32", and glasses photos report "glass".
        assertEquals(listOf("r.wav" to "esp32"), repo.listFiles(Category.RECORDINGS).map { it.name to it.source })
        assertEquals(listOf("p.jpg" to "glass"), repo.listFiles(Category.PHOTOS).map { it.name to it.source })
        assertEquals(listOf("v.mp4"), repo.listFiles(Category.VIDEOS).map { it.name })
        assertEquals(listOf("d.txt"), repo.listFiles(Category.DOCUMENTS).map { it.name })
        assertTrue(repo.deleteFile("v.mp4"))
        // A second delete of the same name finds nothing and returns false.
        assertFalse(repo.deleteFile("v.mp4"))
        assertTrue(repo.listFiles(Category.VIDEOS).isEmpty())
    }

    @Test fun dataCentreGroupsByDateNewestFirstWithOnlyTheFirstOpen() {
        val now = System.currentTimeMillis()
        fun rec(name: String, ts: Long) = File(app.filesDir, "sounds/$name").apply {
            parentFile!!.mkdirs(); writeBytes(ByteArray(64_044)); setLastModified(ts)
        }
        // One file each for today, yesterday and five days back, with the dates set through
        // setLastModified.
        rec("today.wav", now); rec("yesterday.wav", now - 86_400_000L); rec("old.wav", now - 5 * 86_400_000L)
        val vm = DataCenterViewModel(app)
        // The view model loads on the main looper, so the test idles the looper until all three
        // groups exist.
        TestSupport.idleUntil { vm.uiState.value.dateGroups.size >= 3 }
        val groups = vm.uiState.value.dateGroups
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        assertEquals(listOf(now, now - 86_400_000L, now - 5 * 86_400_000L).map { day.format(Date(it)) }, groups.map { it.date })
        assertTrue(groups[0].dateDisplay.startsWith("今天 · "))
        assertTrue(groups[1].dateDisplay.startsWith("昨天 · "))
        val p = groups[2].date.split("-")
        assertEquals("${p[0]}年${p[1]}月${p[2]}日", groups[2].dateDisplay)
        // Only the newest group starts expanded.
        assertEquals(listOf(true, false, false), groups.map { it.open })
        assertEquals(2, groups[0].files.single().duration)   // (64044 - 44) / 32000 bytes a second
        assertEquals(3, vm.uiState.value.categories.first { it.key == "recordings" }.count)
    }
}
