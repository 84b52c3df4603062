/*
 * An HTTP client for a book scanner in which every call opens its own connection to the normalised
 * base URL, sends one request, parses the JSON or HTML reply and disconnects. No state is kept
 * between calls apart from that base URL. A cover is read in two steps: sendCover returns a job
 * id, and coverResult is polled with it until it yields a Cover. Pages go up through upload, and
 * the returned job id is then polled with status. The books and ebooks calls list what the scanner
 * holds, and download streams one finished file to a caller-supplied sink.
 */
package com.ralmeria.bookscanner

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The conversation with the book scanner over a small HTTP protocol: cover reading, page uploads,
 * job status, the list of books and downloading the finished ebooks.
 */
class Scanner(baseUrl: String) {

    private val base = baseUrl.trim().trimEnd('/')

    /** A book as the scanner lists it. */
    data class Book(
        val title: String,
        val author: String,
        val photos: Int,
        val unread: Int,
        val lastPage: Int,
        val epub: String,
    )

    /**
     * What the cover photo reads as. `subtitle` is whatever the scanner reports besides the title
     * and the author.
     */
    data class Cover(val title: String, val author: String, val subtitle: String)

    /** The scanner's counters for a job plus the name of the ebook it produced ([file]). */
    data class Status(
        val state: String, val msg: String, val done: Int, val total: Int,
        val result: String, val file: String, val pages: Int, val lastPage: Int,
    )

    private fun open(path: String): HttpURLConnection {
        // A new connection is made on every call, and each caller disconnects it in its own
        // finally block.
        val c = URL("$base$path").openConnection() as HttpURLConnection
        // Generous timeouts: the scanner may take a long time to answer a large request.
        c.connectTimeout = 15000
        c.readTimeout = 120000
        return c
    }

    /**
     * Uploads the cover photo in one multipart request. The scanner reads it in the background and
     * the answer is fetched with [coverResult].
     *
     * @return the job id and whether the scanner reported a reader online.
     */
    fun sendCover(cover: File): Pair<String, Boolean> {
        // The nanoTime suffix makes the boundary differ from one call to the next.
        val boundary = "----BookScannerCover" + System.nanoTime()
        val head = ("--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"cover\"; filename=\"cover.jpg\"\r\n" +
                "Content-Type: image/jpeg\r\n\r\n").toByteArray()
        val end = "\r\n--$boundary--\r\n".toByteArray()
        val c = open("/cover")
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            // The declared length must equal the bytes actually written (head, the whole file,
            // end), so HttpURLConnection fails the request if the file changes size while it is
            // being sent.
            c.setFixedLengthStreamingMode(head.size + cover.length() + end.size)
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            c.outputStream.use { out ->
                out.write(head)
                cover.inputStream().use { it.copyTo(out) }
                out.write(end)
            }
            // Reading responseCode finishes the request and waits for the scanner's answer.
            if (c.responseCode != 200) throw IOException("The scanner refused the cover (code ${c.responseCode}).")
            // The id field is required, because getString throws when it is missing.
            val j = JSONObject(c.inputStream.bufferedReader().readText())
            // A missing readerOnline flag counts as online.
            return j.getString("id") to j.optBoolean("readerOnline", true)
        } finally {
            c.disconnect()
        }
    }

    /** The reading of the cover — null while it is still being read, an IOException when the answer is lost. */
    fun coverResult(id: String): Cover? {
        val c = open("/cover/$id")
        try {
            if (c.responseCode != 200) throw IOException("Cover answer lost (code ${c.responseCode}).")
            val j = JSONObject(c.inputStream.bufferedReader().readText())
            // Any state other than "done", including a missing one, yields null, so callers keep
            // polling with the same id.
            if (j.optString("state") != "done") return null
            return Cover(j.optString("title"), j.optString("author"), j.optString("subtitle"))
        } finally {
            c.disconnect()
        }
    }

    /** Every book the scanner has. */
    fun books(): List<Book> {
        val c = open("/books")
        try {
            // There is no status check here, because a 4xx or 5xx reply makes inputStream throw.
            // Missing fields become "" or 0.
            val a = JSONArray(c.inputStream.bufferedReader().readText())
            return (0 until a.length()).map { i ->
                a.getJSONObject(i).let {
                    Book(
                        it.optString("title"), it.optString("author"),
                        it.optInt("photos"), it.optInt("unread"), it.optInt("lastPage"), it.optString("epub")
                    )
                }
            }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Streams the book to the scanner as a multipart POST and hands the job to it.
     *
     * - [progress] is called with the bytes sent so far and the total.
     * - Returns the scanner's status job id, taken from the redirect's Location header.
     */
    fun upload(
        mode: String, title: String, author: String,
        pages: List<File>,
        cover: File?,
        append: Boolean,
        progress: (sent: Long, total: Long) -> Unit,
    ): String {
        val boundary = "----BookScanner" + System.nanoTime()
        val crlf = "\r\n"

        fun field(name: String, value: String) =
            ("--$boundary$crlf" +
                    "Content-Disposition: form-data; name=\"$name\"$crlf$crlf" +
                    value + crlf).toByteArray()

        fun fileHead(i: Int) = ("--$boundary$crlf" +
                "Content-Disposition: form-data; name=\"pages\"; filename=\"page-%04d.jpg\"$crlf".format(i) +
                "Content-Type: image/jpeg$crlf$crlf").toByteArray()

        // The four form fields are built here only to measure them. They are rebuilt with the same
        // order and text in the writing loop below, and any difference would break the fixed
        // length.
        val head = listOf(field("mode", mode), field("title", title), field("author", author),
            field("append", if (append) "1" else "0")).sumOf { it.size.toLong() }
        // This mirrors the cover part written below: its header, the file bytes and one trailing
        // CRLF. The crlf.length value counts 2 bytes because the text is ASCII.
        val coverLen = if (cover == null) 0L else
            (("--$boundary$crlf" +
                    "Content-Disposition: form-data; name=\"cover\"; filename=\"cover.jpg\"$crlf" +
                    "Content-Type: image/jpeg$crlf$crlf").toByteArray().size + cover.length() + crlf.length)
        // Pages are numbered from 1, so the first part is named page-0001.jpg. Each part costs its
        // header, the file and a CRLF.
        val pagesLen = pages.withIndex().sumOf { (i, f) -> (fileHead(i + 1).size + f.length() + crlf.length).toLong() }
        val tail = ("--$boundary--$crlf").toByteArray().size.toLong()
        // Example: with no cover and one 1000-byte page, total is the four field parts, plus
        // fileHead(1), plus 1000 + 2, plus the closing boundary line.
        val total = head + coverLen + pagesLen + tail

        val c = open("/upload")
        c.requestMethod = "POST"
        c.doOutput = true
        // Redirects are not followed, because the 3xx answer itself carries the job id in its
        // Location header.
        c.instanceFollowRedirects = false
        c.setFixedLengthStreamingMode(total)
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

        try {
            var sent = 0L
            // Writes land in a 256 KiB buffer first, so sent counts bytes handed to the stream rather
            // than bytes confirmed on the wire.
            c.outputStream.buffered(256 * 1024).use { out ->
                listOf(mode, title, author, if (append) "1" else "0").forEachIndexed { i, v ->
                    val bytes = field(listOf("mode", "title", "author", "append")[i], v)
                    out.write(bytes); sent += bytes.size
                }
                if (cover != null) {
                    val h = ("--$boundary$crlf" +
                            "Content-Disposition: form-data; name=\"cover\"; filename=\"cover.jpg\"$crlf" +
                            "Content-Type: image/jpeg$crlf$crlf").toByteArray()
                    out.write(h); sent += h.size
                    cover.inputStream().use { it.copyTo(out) }
                    // The cover is copied in one go and adds to sent without calling progress.
                    // Progress is reported only while page bytes are read.
                    sent += cover.length()
                    out.write(crlf.toByteArray()); sent += crlf.length
                }
                pages.forEachIndexed { i, f ->
                    val h = fileHead(i + 1); out.write(h); sent += h.size
                    f.inputStream().use { input ->
                        val buf = ByteArray(64 * 1024); var n: Int
                        // The loop stops when read returns -1 at end of file, and progress is called
                        // after every chunk.
                        while (input.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); sent += n
                            progress(sent, total)
                        }
                    }
                    out.write(crlf.toByteArray()); sent += crlf.length
                }
                val tailBytes = ("--$boundary--$crlf").toByteArray()
                out.write(tailBytes); sent += tailBytes.size
            }
            // This runs after the stream is closed, so the caller sees completion even when pages is
            // empty.
            progress(total, total)
            // The header and code are read before disconnecting, since the connection cannot be
            // queried afterwards.
            val code = c.responseCode
            val loc = c.getHeaderField("Location") ?: ""
            // Only a redirect counts as success. A 200 here means the job was not handed over.
            if (code !in 300..399) throw IOException("The scanner refused the pages (code $code).")
            // A Location ending in "?job=ab12" yields "ab12". Matching stops at the first character
            // that is not a letter or digit.
            return Regex("job=([A-Za-z0-9]+)").find(loc)?.groupValues?.get(1)
                ?: throw IOException("The scanner didn't say which job it started.")
        } finally {
            c.disconnect()
        }
    }

    /** The status of a job, or null when the scanner doesn't know it. */
    fun status(job: String): Status? {
        val c = open("/status/$job")
        try {
            // An unknown job returns null, while any other code besides 200 is treated as an
            // error.
            if (c.responseCode == 404) return null
            if (c.responseCode != 200) throw IOException("Scanner answered ${c.responseCode}.")
            val j = JSONObject(c.inputStream.bufferedReader().readText())
            return Status(
                j.optString("state"), j.optString("msg"),
                j.optInt("done"), j.optInt("total"),
                j.optString("result"), j.optString("file"),
                j.optInt("pages"), j.optInt("lastPage"),
            )
        } finally {
            c.disconnect()
        }
    }

    /**
     * The ebooks the scanner can serve, read from the /download links of its index page.
     */
    fun ebooks(): List<String> {
        val c = open("/")
        try {
            val page = c.inputStream.bufferedReader().readText()
            // This picks each quoted /download/ href ending in .epub and percent-decodes its name.
            // Repeated links collapse to their first occurrence, and page order is kept.
            return Regex("href=\"/download/([^\"]+\\.epub)\"").findAll(page)
                .map { URLDecoder.decode(it.groupValues[1], "UTF-8") }
                .distinct().toList()
        } finally {
            c.disconnect()
        }
    }

    fun download(name: String, sink: (InputStream) -> Unit) {
        // URLEncoder uses form encoding, so spaces become "+", which is rewritten to %20 for a
        // path. "My Book.epub" becomes "My%20Book.epub", while a literal "+" was already encoded
        // as %2B and is untouched.
        val encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        val c = open("/download/$encoded")
        try {
            if (c.responseCode != 200) throw IOException("Couldn't get the ebook (code ${c.responseCode}).")
            // The stream is closed as soon as sink returns, so sink must consume it fully inside
            // the call.
            c.inputStream.use(sink)
        } finally {
            c.disconnect()
        }
    }
}
