/*
 * Tests the two HTTP clients on their own: Scanner.upload against tiny local servers that give one
 * fixed answer, and VideoTool against the video service that AppTest starts.
 */
package com.ralmeria.bookscanner

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ClientsTest : AppTest() {
    /** A server that gives every request the same answer. */
    private fun answering(code: Int, body: String, location: String? = null): String {
        // Port 0 lets the system choose a free port, which is read back afterwards.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { x ->
            x.requestBody.readAllBytes()
            location?.let { x.responseHeaders.set("Location", it) }
            // -1 sends no body, whereas 0 would mean a chunked one.
            x.sendResponseHeaders(code, body.length.toLong().takeIf { it > 0 } ?: -1)
            x.responseBody.use { it.write(body.toByteArray()) }
        }
        s.start()
        return "http://127.0.0.1:${s.address.port}"
    }

    private fun upload(url: String) = Scanner(url)
        .upload("book", "T", "", listOf(File(app.cacheDir, "p.jpg").apply { writeText("x") }), null, false) { _, _ -> }

    /**
     * Only a 303 whose Location has a job parameter counts. "/?job=ab12&x=1" gives "ab12", while a
     * 200 or a bare "/" throws.
     */
    @Test fun scannerUploadTakesTheJobFromTheRedirectAndRefusesOtherAnswers() {
        assertEquals("ab12", upload(answering(303, "", "/?job=ab12&x=1")))
        assertThrows(IOException::class.java) { upload(answering(200, "ok")) }
        assertThrows(IOException::class.java) { upload(answering(303, "", "/")) }
    }

    @Test fun videoToolFollowsTheReceivedCountAndKnowsWhatIsGone() {
        val tool = VideoTool(services.videoUrl(), TOKEN)
        val id = tool.startUpload("T", "", "", 0, 10)
        assertEquals(4L, tool.sendPiece(id, 0, ByteArray(4), 4))
        // This piece starts at 2, inside what is held, yet the answer stays 4: the count is what
        // the service reports.
        assertEquals(4L, tool.sendPiece(id, 2, ByteArray(4), 4))
        assertNull(tool.received("gone"))
        assertNull(tool.job("gone"))
        assertThrows(IOException::class.java) { VideoTool(services.videoUrl(), "wrong").received(id) }
    }

    @Test fun videoToolParseFillsInWhatTheAnswerLacks() {
        val j = VideoTool(answering(200, "{\"id\":\"7\"}"), TOKEN).job("7")
        // Only the id is in the answer, so every other field takes its default: "" or 0.
        assertEquals(VideoTool.Job("7", "", 0, 0, "", 0, 0, ""), j)
    }
}
