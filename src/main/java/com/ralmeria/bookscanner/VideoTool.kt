/*
 * Wraps an HTTP video service with HttpURLConnection: each public method gets a connection from
 * open, sends one request, checks the status code and disconnects in a finally block. There are
 * two upload paths. upload streams the whole video in one POST. The resumable path calls
 * startUpload once, then received and sendPiece as often as needed, then finishUpload, all keyed
 * by the id that startUpload returned. JSON answers become Job values through parse, job polls a
 * build, and download streams the result. The only state shared between calls is the fixed base
 * address and the token.
 */
package com.ralmeria.bookscanner

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to the video service: sends a recording up, asks how the build is going and
 * finally downloads the finished ebook. Every request carries the token in "X-Token".
 */
class VideoTool(baseUrl: String, private val token: String) {

    /**
     * Whitespace and trailing slashes are stripped so that paths, which all begin with "/", join
     * with exactly one slash; for example "host/api//" becomes "host/api".
     */
    private val base = baseUrl.trim().trimEnd('/')

    /**
     * Nothing goes over the network here; the request runs when a caller first touches
     * outputStream or responseCode, so callers can still change the timeouts and method. Timeouts
     * are 15 s to connect and 60 s per read.
     */
    private fun open(path: String): HttpURLConnection {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        c.setRequestProperty("X-Token", token)
        return c
    }

    /** Where a build stands, with the page and doubtful-spot counts from its summary. */
    data class Job(
        val id: String,
        val stage: String,
        val done: Int,
        val total: Int,
        val title: String,
        val pages: Int,
        val doubts: Int,
        val error: String,
    )

    // ---- Upload in one go: a single POST with the whole video. The length is sent up
    // front, so the content store must be able to tell the video's size. ----

    @Throws(IOException::class, JSONException::class)
    fun upload(
        resolver: ContentResolver, uri: Uri,
        title: String, author: String, base: String, after: Int,
        progress: (sent: Long, total: Long) -> Unit,
    ): Job {
        // Stays -1 when the query returns no cursor or no row, and the check below then rejects
        // it.
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cur ->
            if (cur.moveToFirst()) size = cur.getLong(0)
        }
        // Zero is rejected too, because the fixed-length mode below needs the exact byte count.
        if (size <= 0L) throw IOException("Couldn't tell how big the video is.")
        // Inside this method, base means the parameter and not the service address; open still
        // uses the property. after is an Int, so it is appended without encoding.
        val q = "/upload?title=" + URLEncoder.encode(title, "UTF-8") +
            "&author=" + URLEncoder.encode(author, "UTF-8") +
            "&base=" + URLEncoder.encode(base, "UTF-8") +
            "&after=" + after
        val c = open(q)
        // The longer read timeout affects only this connection, because every call gets its own
        // connection object.
        c.readTimeout = 600_000
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            // The body is streamed rather than buffered in memory, so the bytes written must add
            // up to exactly size or the stream fails with an IOException.
            c.setFixedLengthStreamingMode(size)
            c.setRequestProperty("Content-Type", "application/octet-stream")
            var sent = 0L
            // Progress gets the running total after each read of up to 256 KiB; a 600 000-byte
            // video reports 262144, 524288, then 600000.
            c.outputStream.use { out ->
                resolver.openInputStream(uri)!!.use { input ->
                    val buf = ByteArray(256 * 1024)
                    var n: Int
                    // read returns -1 only at end of stream; a read of 0 writes nothing and loops
                    // again.
                    while (input.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n)
                        sent += n
                        progress(sent, size)
                    }
                }
            }
            // Reading the code after the output stream is closed completes the request.
            if (c.responseCode != 200) {
                throw IOException("The video service refused the video (code ${c.responseCode}).")
            }
            val body = c.inputStream.bufferedReader().use { it.readText() }
            return parse(JSONObject(body))
        } finally {
            c.disconnect()
        }
    }

    // ---- Resumable upload: the video goes up in pieces, each sent at a given offset. ----

    /** Reads the answer as JSON; for an error answer, the error body if there is one. */
    private fun json(c: HttpURLConnection): JSONObject {
        // An error status selects errorStream, falling back to inputStream if it is null. This is
        // how sendPiece can still parse the JSON body of a 409.
        val stream = if (c.responseCode in 200..299) c.inputStream else c.errorStream ?: c.inputStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }

    /** Opens a resumable upload and gives back its id. */
    fun startUpload(title: String, author: String, base: String, after: Int, size: Long): String {
        val q = "/upload/start?title=" + URLEncoder.encode(title, "UTF-8") +
            "&author=" + URLEncoder.encode(author, "UTF-8") +
            "&base=" + URLEncoder.encode(base, "UTF-8") +
            "&after=" + after + "&size=" + size
        val c = open(q)
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            // A POST with an empty body: doOutput makes it a POST, and the length is fixed at
            // zero.
            c.setFixedLengthStreamingMode(0)
            if (c.responseCode != 200) {
                throw IOException("The video service refused the video (code ${c.responseCode}).")
            }
            // The service's id is what received, sendPiece and finishUpload take.
            return json(c).getString("id")
        } finally {
            c.disconnect()
        }
    }

    /** How much of this upload the service already has — the point where upload continues.
     * null if the service doesn't know the upload (404). */
    @Throws(IOException::class, JSONException::class)
    fun received(id: String): Long? {
        val c = open("/upload/status/$id")
        try {
            // A 404 returns null, apart from other failures, which throw.
            if (c.responseCode == 404) return null
            if (c.responseCode != 200) throw IOException("Video service answered ${c.responseCode}.")
            return json(c).getLong("received")
        } finally {
            c.disconnect()
        }
    }

    /** Sends a piece starting at [offset] and gives back how much the service has
     *  then. A 409 answer is not treated as an error: it still says how much was received.
     *  A 404 means the service doesn't know the upload, and throws ScanModel.UploadGone. */
    @Throws(IOException::class, JSONException::class)
    fun sendPiece(id: String, offset: Long, buf: ByteArray, len: Int): Long {
        val c = open("/upload/chunk/$id?offset=$offset")
        c.readTimeout = 120_000
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setFixedLengthStreamingMode(len)
            c.setRequestProperty("Content-Type", "application/octet-stream")
            // Only the first len bytes of buf are sent, matching the fixed length declared above.
            c.outputStream.use { it.write(buf, 0, len) }
            if (c.responseCode == 404) throw ScanModel.UploadGone()
            // For a 409 the "received" value comes from the error body through json.
            if (c.responseCode != 200 && c.responseCode != 409) {
                throw IOException("Video service answered ${c.responseCode}.")
            }
            return json(c).getLong("received")
        } finally {
            c.disconnect()
        }
    }

    /** Marks the upload complete and gives back the resulting job; throws ScanModel.UploadGone
     *  if the service doesn't know the upload (404). */
    fun finishUpload(id: String): Job {
        val c = open("/upload/finish/$id")
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setFixedLengthStreamingMode(0)
            if (c.responseCode == 404) throw ScanModel.UploadGone()
            if (c.responseCode != 200) {
                throw IOException("The service doesn't have the whole video yet (code ${c.responseCode}).")
            }
            // The answer has the same shape as the one from single-shot upload, so parse handles
            // both.
            return parse(json(c))
        } finally {
            c.disconnect()
        }
    }

    /** Where a build stands; null if the service doesn't know the job (404). */
    fun job(id: String): Job? {
        val c = open("/job/$id")
        try {
            if (c.responseCode == 404) return null
            if (c.responseCode != 200) throw IOException("Video service answered ${c.responseCode}.")
            val body = c.inputStream.bufferedReader().use { it.readText() }
            return parse(JSONObject(body))
        } finally {
            c.disconnect()
        }
    }

    /** Hands the ebook's stream to [sink]; the caller saves it away. */
    fun download(id: String, sink: (InputStream) -> Unit) {
        val c = open("/epub/$id")
        try {
            if (c.responseCode != 200) throw IOException("Couldn't get the ebook (code ${c.responseCode}).")
            // The stream is closed as soon as sink returns, so sink must read it fully within the
            // call.
            c.inputStream.use { sink(it) }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Only id is required, and its absence throws JSONException. Missing text fields become "" and
     * missing numbers become 0, as do pages and doubts when there is no summary object.
     */
    private fun parse(j: JSONObject): Job {
        val s = j.optJSONObject("summary")
        return Job(
            id = j.getString("id"),
            stage = j.optString("stage"),
            done = j.optInt("done"),
            total = j.optInt("total"),
            title = j.optString("title"),
            pages = s?.optInt("pages") ?: 0,
            doubts = s?.optInt("doubtful_spots") ?: 0,
            error = j.optString("error"),
        )
    }
}
