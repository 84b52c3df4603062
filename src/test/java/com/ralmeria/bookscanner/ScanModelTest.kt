package com.ralmeria.bookscanner

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.HomeServices

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanModelTest : AppTest() {
    /** Nothing listens there. */
    private val unreachable = "http://127.0.0.1:1"

    private fun started(): ScanModel = ScanModel(app).also { m -> waitFor { !m.busy } }

    @Test fun lostJobsAndUploadsAreDropped() {
        prefs.edit().putString("job", "gone").commit()
        assertEquals("The scanner restarted and lost this job. Send the pages again.", started().message)
        assertNull(prefs.getString("job", null))

        prefs.edit().putString("videoJob", "gone").commit()
        assertEquals("The video tool doesn't know this video any more. Send it again.", started().message)

        prefs.edit().putString("upId", "gone").putString("upUri", picked("v.mp4", ByteArray(9)).toString())
            .putLong("upSize", 9).commit()
        assertEquals("The video tool lost this upload. Pick the video again.", started().message)
        assertNull(prefs.getString("upId", null))

        // A video tool that still reports 9 bytes received, then doesn't know the upload when the
        // next piece comes (18 bytes) or when it is finished (9 bytes).
        val forgetful = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        forgetful.createContext("/") { x -> x.requestBody.readAllBytes(); x.sendResponseHeaders(404, -1); x.close() }
        forgetful.createContext("/upload/status/") { x ->
            x.sendResponseHeaders(200, 14); x.responseBody.use { it.write("{\"received\":9}".toByteArray()) }
        }
        forgetful.start()
        for (size in listOf(18L, 9L)) {
            prefs.edit().putString("videoServer", "http://127.0.0.1:${forgetful.address.port}").putString("upId", "gone")
                .putString("upUri", picked("v.mp4", ByteArray(18)).toString()).putLong("upSize", size).commit()
            assertEquals("The video tool lost this upload. Pick the video again.", started().message)
            assertNull(prefs.getString("upId", null))
        }
        forgetful.stop(0)
    }

    @Test fun startForgetsABookTheScannerNoLongerLists() {
        prefs.edit().putString("title", "Gone").putInt("sentPages", 3).putString("readyFile", "Gone.epub").commit()
        val m = started()
        waitFor { m.sentPages == 0 }
        assertEquals("", m.readyFile)
        assertEquals("Gone", m.title)
    }

    @Test fun continueBookWaitsForTheNewPages() {
        val m = started()
        m.add(listOf(picked("a.jpg", jpeg())))
        waitFor { !m.busy }
        m.continueBook(Scanner.Book("Dune", "", 5, 0, 5, "Dune.epub"))
        assertEquals("Send or clear the 1 new pages first, then pick the book.", m.message)
        assertEquals("", m.title)
    }

    @Test fun coverReportsAnUnreadTitleAndAnUnreachableScanner() {
        val blank = HomeServices.start(0, 0, TOKEN, "", "")
        val m = started()
        m.server = blank.scannerUrl()
        m.cover(jpeg(File(app.cacheDir, "c.jpg")))
        waitFor { !m.busy }
        assertEquals("Couldn't read the title. Type it in.", m.message)
        blank.stop()

        m.server = unreachable
        m.cover(jpeg(File(app.cacheDir, "c.jpg")))
        waitFor { !m.busy }
        assertEquals("Cover saved, but the scanner couldn't be reached to read it. Are you home or on the VPN?", m.message)
        assertEquals(true, m.hasCover)
    }

    @Test fun anUnreachableScannerKeepsThePages() {
        val m = started()
        m.add(listOf(picked("a.jpg", jpeg())))
        waitFor { !m.busy }
        m.server = unreachable
        m.send()
        waitFor { !m.busy }
        assertEquals(1, m.pages.size)
        assertEquals(0, m.sentPages)
        assertEquals(true, m.message.startsWith("Couldn't reach the scanner."))
    }

    @Test fun videoMistakesAreReported() {
        val m = started()
        m.videoToken = "wrong"
        m.sendVideo(picked("v.mp4", ByteArray(9)))
        waitFor { !m.busy }
        assertEquals("Couldn't send the video. Are you home or on the VPN? (The video service refused the video (code 401).)", m.message)

        m.videoToken = TOKEN
        m.sendVideo(picked("notes.txt", "not a video".toByteArray()))
        waitFor { !m.busy }
        assertEquals("The video tool failed: That isn't a video.", m.message)
    }
}
