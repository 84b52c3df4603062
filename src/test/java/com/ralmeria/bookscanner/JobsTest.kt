/*
 * One short test a job of the app, run as a user runs it: MainActivity started, the screen driven,
 * the stand-ins of stubs/ answering.
 */
package com.ralmeria.bookscanner

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics lets Bitmap really encode and decode, so jpeg() gives readable photos and
 * thumbnails are made.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest : AppTest() {
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Each photo is waited for until saving drops to 0, so shots land in the order they were
     * taken.
     */
    private fun ActivityScenario<MainActivity>.takePages(n: Int) = repeat(n) {
        click("Take page photo")
        answer(camera = jpeg())
        waitFor { model().saving == 0 }
    }

    /** An mp4-like file: "ftyp" at byte 4, three pages' worth of bytes. */
    private val video = ByteArray(600_000).also { "\u0000\u0000\u0000\u0018ftypmp42".toByteArray().copyInto(it) }

    /**
     * Replacing the text fires the field's onChange, which also stores it.
     */
    private fun title(t: String) = compose.onNodeWithText("Title").performTextReplacement(t)

    /** Presses a save button and gives the names in the epub that landed in Downloads as [name]. */
    private fun save(button: String, name: String): List<String> {
        click(button)
        // The "Saved to" line appears only once the save coroutine has finished.
        waitFor { compose.onAllNodesWithText("Saved to", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The test provider keeps Downloads under "media/external/downloads/" in the app's files.
        val saved = downloaded(Uri.parse("content://media/external/downloads/$name"))
        return ZipInputStream(saved.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
    }

    /**
     * order.txt lists b before a, and load keeps that order rather than the names' order.
     */
    @Test fun job1_startShowsTheLastRun() {
        prefs.edit().putString("title", "Moby Dick").commit()
        val pages = File(app.filesDir, "pages").apply { mkdirs() }
        jpeg(File(pages, "a.jpg")); jpeg(File(pages, "b.jpg"))
        File(pages, "order.txt").writeText("b.jpg\na.jpg")
        val s = launch()
        compose.onNodeWithText("Moby Dick").assertExists()
        compose.onNodeWithText("Pages waiting: 2", substring = true).assertExists()
        assertEquals(listOf("b.jpg", "a.jpg"), s.model().pages.map { it.name })
    }

    /**
     * A ScanModel built straight from the application reads only what was stored, so this proves
     * each edit was saved at once.
     */
    @Test fun job2_typedSettingsAreKept() {
        launch()
        title("Dune")
        compose.onNodeWithText("Already scanned up to page").performTextReplacement("12")
        click("Loose pages")
        val again = ScanModel(app)
        assertEquals("Dune", again.title)
        assertEquals("12", again.skipUpTo)
        assertEquals("document", again.mode)
    }

    /**
     * After two shots shotsDir is empty, since the photos were moved into the pages. Bytes that
     * are not a picture give a message and no third page.
     */
    @Test fun job3_pagePhotosAreSavedInOrder() {
        val s = launch()
        s.takePages(2)
        val m = s.model()
        assertEquals(2, m.pages.size)
        assertNotNull(m.lastThumb)
        assertTrue(m.store.shotsDir.listFiles()!!.isEmpty())
        click("Take page photo")
        s.answer(camera = "not a picture".toByteArray())
        waitFor { m.saving == 0 }
        assertEquals("One photo couldn't be saved.", m.message)
        assertEquals(2, m.pages.size)
    }

    /**
     * Of the three picked files, the broken one is counted in the message and only two become
     * pages.
     */
    @Test fun job4_galleryPagesAreAdded() {
        val s = launch()
        click("Add pages from gallery")
        val clip = ClipData.newRawUri("", picked("a.jpg", jpeg()))
        clip.addItem(ClipData.Item(picked("b.jpg", jpeg())))
        clip.addItem(ClipData.Item(picked("c.jpg", "broken".toByteArray())))
        s.answer(data = Intent().apply { clipData = clip })
        waitFor { !s.model().busy }
        assertEquals(2, s.model().pages.size)
        assertEquals("1 photo(s) couldn't be read.", s.model().message)
    }

    /**
     * Down on row 0 turns a,b,c into b,a,c. Delete on row 2 then removes c, both from the list on
     * disk and as a file.
     */
    @Test fun job5_pagesAreArranged() {
        val s = launch()
        s.takePages(3)
        val (a, b, c) = s.model().pages
        compose.onAllNodesWithText("Down")[0].performClick()
        compose.onAllNodesWithText("Delete")[2].performClick()
        assertEquals(listOf(b, a), s.model().pages)
        assertEquals(listOf(b, a), Pages(app).load())
        assertTrue(!c.exists())
    }

    /**
     * The cover service answers with the title and author given to HomeServices.start, and the
     * message carries the photo's 60x40 size.
     */
    @Test fun job6_coverFillsInTitleAndAuthor() {
        val s = launch()
        click("Take cover photo")
        s.answer(camera = jpeg(60, 40))
        val m = s.model()
        waitFor { !m.busy }
        assertEquals("Moby Dick", m.title)
        assertEquals("Herman Melville", m.author)
        assertEquals("Read from the cover (60x40). Check the title and author.", m.message)
        assertTrue(m.store.coverFile.exists())
    }

    /**
     * Both pages go in one send, so sentPages and lastPage reach 2 and the waiting list empties.
     * The epub holds mimetype followed by the pages in order.
     */
    @Test fun job7_8_pagesAreSentAndTheEbookSaved() {
        val s = launch()
        title("Moby Dick")
        s.takePages(2)
        click("Send pages")
        val m = s.model()
        waitFor { m.readyFile.isNotBlank() && !m.busy }
        assertEquals("Made Moby Dick.epub with 2 pages.", m.message)
        assertEquals(2, m.sentPages)
        assertEquals(2, m.lastPage)
        assertTrue(m.pages.isEmpty())

        assertEquals(listOf("mimetype", "OEBPS/page-0001.jpg", "OEBPS/page-0002.jpg"),
            save("Save ebook to phone", "Moby Dick.epub"))
    }

    /**
     * The book is put on the scanner directly and waited on until done. Continue then sets
     * sentPages to 1, so one more page brings it to 2.
     */
    @Test fun job9_aListedBookIsContinued() {
        val scanner = Scanner(services.scannerUrl())
        val job = scanner.upload("book", "Dune", "Frank Herbert", listOf(jpeg(File(app.cacheDir, "p.jpg"))), null, false) { _, _ -> }
        waitFor { scanner.status(job)!!.state == "done" }
        val s = launch()
        click("Refresh the scanner's books")
        waitFor { s.model().books.isNotEmpty() }
        click("Continue")
        val m = s.model()
        assertEquals("Dune", m.title)
        assertEquals(1, m.sentPages)
        assertEquals("Dune.epub", m.readyFile)
        assertEquals("1", m.skipUpTo)
        s.takePages(1)
        click("Send pages")
        waitFor { m.pages.isEmpty() && !m.busy }
        assertEquals(2, m.sentPages)
    }

    @Test fun job10_newBookClearsTheBook() {
        val s = launch()
        title("Dune")
        s.takePages(1)
        click("New book")
        val m = s.model()
        assertTrue(m.pages.isEmpty())
        assertEquals("", m.title)
        assertTrue(Pages(app).load().isEmpty())
    }

    /**
     * Skipping 4 pages and getting 3 from the video gives a last page of 7. The service is built
     * by hand here because only its start request was recorded.
     */
    @Test fun job11_12_videoIsSentFollowedAndSaved() {
        val s = launch()
        title("Dune")
        compose.onNodeWithText("Already scanned up to page").performTextReplacement("4")
        click("Send a video")
        s.answer(data = Intent().setData(picked("v.mp4", video)))
        val m = s.model()
        waitFor { m.videoReady.isNotBlank() && !m.busy }
        assertEquals("Done: 3 pages. No doubtful words.", m.message)
        val keeper = shadowOf(app).nextStartedService
        assertEquals(UploadKeeper::class.java.name, keeper.component!!.className)
        val service = Robolectric.buildService(UploadKeeper::class.java, keeper).create().startCommand(0, 1).get()
        assertEquals("Sending the video", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertEquals("Dune.epub", m.readyFile)
        assertEquals(7, m.lastPage)

        assertEquals(4, save("Save video book to phone", "Dune.epub").size)
    }

    /**
     * A half-sent video (one 100_000-byte piece) and a scanner job are left in the prefs, with one
     * shot in shotsDir. Launching picks up all three: the shot becomes a page, the job gives the
     * ebook and the upload completes.
     */
    @Test fun job13_unfinishedWorkCarriesOnAfterARestart() {
        val tool = VideoTool(services.videoUrl(), TOKEN)
        val up = tool.startUpload("Dune", "", "", 0, video.size.toLong())
        tool.sendPiece(up, 0, video, 100_000)
        val job = Scanner(services.scannerUrl()).upload("book", "Emma", "", listOf(jpeg(File(app.cacheDir, "p.jpg"))), null, false) { _, _ -> }
        prefs.edit().putString("title", "Emma").putString("job", job).putString("upId", up)
            .putString("upUri", picked("v.mp4", video).toString()).putLong("upSize", video.size.toLong()).commit()
        jpeg(File(File(app.filesDir, "shots").apply { mkdirs() }, "shot-1.jpg"))
        val s = launch()
        val m = s.model()
        waitFor { m.videoReady.isNotBlank() && !m.busy }
        assertEquals(1, m.pages.size)
        assertEquals("Emma.epub", m.readyFile)
        // videoReady holds the video job's id before its "|".
        assertEquals(3, tool.job(m.videoReady.substringBefore('|'))!!.pages)
    }

    /**
     * The "+" and the space in the title come back intact in the listed name.
     */
    @Test fun job14_ebooksAreListed() {
        val scanner = Scanner(services.scannerUrl())
        val job = scanner.upload("document", "Notes + Plans", "", listOf(jpeg(File(app.cacheDir, "p.jpg"))), null, false) { _, _ -> }
        waitFor { scanner.status(job)!!.state == "done" }
        assertEquals(listOf("Notes + Plans.epub"), scanner.ebooks())
    }

    /**
     * The progress callback's last count equals the whole file. The 4 skipped pages plus 3 from
     * the video make the book's last page 7.
     */
    @Test fun job15_videoIsUploadedInOneRequest() {
        val tool = VideoTool(services.videoUrl(), TOKEN)
        var sent = 0L
        val j = tool.upload(app.contentResolver, picked("v.mp4", video), "Dune", "", "", 4) { s, _ -> sent = s }
        assertEquals(video.size.toLong(), sent)
        waitFor { tool.job(j.id)!!.stage == "done" }
        assertEquals(3, tool.job(j.id)!!.pages)
        assertEquals(7, Scanner(services.scannerUrl()).books().single().lastPage)
    }
}
