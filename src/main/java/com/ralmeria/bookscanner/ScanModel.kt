/*
 * Keeps a book-scanning session alive across app restarts. Camera photos pass through an unbounded
 * channel into a saved page list, and batches of pages are sent to the scanner, whose job is then
 * polled. A separate path uploads a video to the video tool and polls that job. Each piece of
 * progress (job ids, the upload id with its URI and size, the sent-page count, the cover flag) is
 * written to shared preferences as soon as it exists, so init can resume whichever step was cut
 * off. busy, message and progress are shared by every flow and drive the screen.
 */
package com.ralmeria.bookscanner

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Holds the scanning state: the pages waiting to be sent, the book's details, and the
 * jobs followed on the scanner and on the video tool.
 */
class ScanModel(app: Application) : AndroidViewModel(app) {
    /**
     * Every key read and written below lives in this one private preferences file. remember()
     * writes the typed-in fields, and job and upload keys are written at the step that creates
     * them.
     */
    private val prefs = app.getSharedPreferences("scanner", Context.MODE_PRIVATE)
    val store = Pages(app)

    // state restored from the last run
    var pages by mutableStateOf(store.load()); private set
    /**
     * Each field starts from its saved value, or from the default when the key was never written.
     * Within this class these fields are saved only through remember(), so an edit on screen
     * persists once something calls it.
     */
    var server by mutableStateOf(prefs.getString("server", "http://192.168.1.100:8093")!!)
    var title by mutableStateOf(prefs.getString("title", "")!!)
    var author by mutableStateOf(prefs.getString("author", "")!!)
    var mode by mutableStateOf(prefs.getString("mode", "book")!!)
    // where the video tool is reached, and the token sent to it
    var videoServer by mutableStateOf(prefs.getString("videoServer", "https://videotool.example")!!)
    var videoToken by mutableStateOf(prefs.getString("videoToken", "")!!)
    // how far the book already goes, typed in or filled in from the book list
    var skipUpTo by mutableStateOf(prefs.getString("skipUpTo", "")!!)
    /**
     * Holds the finished video job as "id|title", which saveVideoBook splits again. Empty means
     * there is nothing to download.
     */
    var videoReady by mutableStateOf(prefs.getString("videoReady", "")!!); private set
    /**
     * Number of pages the scanner already has for this book. Zero marks a fresh book: the cover
     * reading may then set the title, and the start-up check has nothing to forget.
     */
    var sentPages by mutableIntStateOf(prefs.getInt("sentPages", 0)); private set
    /**
     * Read from the cover file's existence rather than from prefs, so it stays true across
     * restarts for as long as the file exists.
     */
    var hasCover by mutableStateOf(store.coverFile.exists()); private set
    // bumped on every new cover
    var coverVersion by mutableIntStateOf(0); private set
    /**
     * False means the next book-mode send attaches the cover. It turns true only after a send that
     * carried the cover has succeeded.
     */
    private var coverSent = prefs.getBoolean("coverSent", false)

    /**
     * One flag for all flows: each sets it when it starts and clears it on its exits.
     */
    var busy by mutableStateOf(false); private set
    /**
     * Goes up when a photo is queued and down after the saver has handled it, whether or not the
     * save worked, so it counts photos still waiting or being saved.
     */
    var saving by mutableIntStateOf(0); private set // photos still being saved
    var message by mutableStateOf(""); private set
    /**
     * Null hides the bar. Otherwise it is a fraction from 0 to 1; for example, 12 of 48 done gives
     * 0.25.
     */
    var progress by mutableStateOf<Float?>(null); internal set
    var readyFile by mutableStateOf(prefs.getString("readyFile", "")!!); private set
    var books by mutableStateOf(emptyList<Scanner.Book>()); private set
    /**
     * The last page reported for the book. It is shown to the user and used to prefill skipUpTo.
     */
    var lastPage by mutableIntStateOf(prefs.getInt("lastPage", 0)); private set
    var lastThumb: Bitmap? by mutableStateOf(null); private set

    // photos from the camera, saved one at a time in the background
    private val shots = Channel<File>(Channel.UNLIMITED)

    // unfinished work comes back on its own: photos taken but not saved yet, a send that
    // hadn't finished, a video tool job still going, or an upload that hadn't finished
    init {
        // A single consumer handles photos one after another in arrival order, so pages are
        // appended in the order they were shot and updatePages is never run by two savers at once.
        viewModelScope.launch {
            for (f in shots) {
                // A null page means this photo failed. Only a message is shown, and the page list
                // stays as it was.
                val page = withContext(Dispatchers.IO) { pageFromFile(f) }
                if (page != null) {
                    updatePages(pages + page)
                    lastThumb = withContext(Dispatchers.IO) { pageThumbnail(page) }
                } else {
                    message = "One photo couldn't be saved."
                }
                // Decremented on both branches, so the counter returns to zero once the channel is
                // drained.
                saving--
            }
        }

        // Photos an earlier run left in the shots folder are queued again in name order. A missing
        // folder gives null, and nothing is queued. The channel is unbounded, so trySend does not
        // drop any of them.
        store.shotsDir.listFiles()?.sortedBy { it.name }?.forEach { f ->
            saving++
            shots.trySend(f)
        }
        // A scanner job id still in prefs means that job was never seen to end, so polling picks
        // up again.
        prefs.getString("job", null)?.let { follow(it) }
        prefs.getString("videoJob", null)?.let { followVideo(it) }
        // an upload that hadn't finished when the app closed, carry on sending it
        if (prefs.getString("videoJob", null) == null && prefs.getString("upId", null) != null) {
            uploadVideo()
        }
        // checkCurrent lets this start-up refresh forget the sent count when the server no longer
        // lists the book.
        refreshBooks(checkCurrent = true)
    }

    /**
     * Writes only the fields the user types or chooses. Counters, job ids and upload keys are
     * saved where they change. apply() writes in the background, so the call returns at once.
     */
    fun remember() = prefs.edit()
        .putString("server", server)
        .putString("title", title)
        .putString("author", author)
        .putString("mode", mode)
        .putString("videoServer", videoServer)
        .putString("videoToken", videoToken)
        .putString("skipUpTo", skipUpTo)
        .apply()

    // keeps the page list on screen and on disk the same
    private fun updatePages(list: List<File>) {
        // Both are updated together; setting pages alone would leave the saved list stale for the
        // next start.
        pages = list
        store.save(list)
    }

    // the photo is saved in the background
    fun shot(f: File) {
        // Counted before it is queued, so the screen shows the photo as pending right away.
        saving++
        shots.trySend(f)
    }

    /**
     * busy covers the whole copy. Photos that couldn't be read are left out and counted; for
     * example, 5 picked and 4 added shows "1 photo(s) couldn't be read."
     */
    fun add(uris: List<Uri>) = viewModelScope.launch {
        busy = true
        message = if (uris.size > 1) "Adding ${uris.size} pages..." else "Adding page..."
        val added = withContext(Dispatchers.IO) { addedFiles(uris) }
        updatePages(pages + added)
        message = if (added.size < uris.size) "${uris.size - added.size} photo(s) couldn't be read." else ""
        busy = false
    }

    // the cover is saved, sent to the scanner, and the title and author are read from it
    fun cover(f: File) = viewModelScope.launch {
        // The early returns below still pass through finally, so busy is cleared on every outcome.
        busy = true
        message = "Reading the cover..."
        try {
            // A null result means the photo wasn't stored. hasCover and the cover flags then stay
            // as they were.
            withContext(Dispatchers.IO) { coverFromPage(f) }
                ?: run { message = "The cover photo couldn't be saved. Try again."; return@launch }
            hasCover = true
            coverVersion++
            coverSent = false // a new cover still needs to be sent
            // Persisted now so that a restart before the next send still knows the cover must go
            // with it.
            prefs.edit().putBoolean("coverSent", false).apply()

            // The online flag only changes the waiting message; polling goes ahead either way.
            val (id, online) = withContext(Dispatchers.IO) { coverSend() }
            if (!online) message = "Reading the cover... (the reader on ScanBox hasn't checked in; it may be off)"
            // the reader is asked every two seconds, up to 90 times
            var c: Scanner.Cover? = null
            // Once an answer arrives, the remaining rounds do nothing. With no answer at all, the
            // wait is 90 × 2 s = 180 s plus the time each call takes.
            repeat(90) {
                if (c == null) {
                    c = withContext(Dispatchers.IO) { coverResult(id) }
                    if (c == null) delay(2000)
                }
            }
            val got = c ?: run {
                message = "The reader didn't answer. Type the title in, or try the cover again later."
                return@launch
            }
            if (got.title.isBlank()) {
                message = "Couldn't read the title. Type it in."
                return@launch
            }
            // a book already being scanned keeps its title
            if (sentPages == 0) title = got.title
            // A blank author from the reader leaves the typed one in place.
            if (got.author.isNotBlank()) author = got.author
            remember()
            message = "Read from the cover" +
                (if (got.subtitle.isNotBlank()) " (${got.subtitle})" else "") +
                ". Check the title and author."
        } catch (e: Exception) {
            // Any exception from sending or polling ends here. By then the cover is already marked
            // present and unsent, so the next book send still carries it.
            message = "Cover saved, but the scanner couldn't be reached to read it. Are you home or on the VPN?"
        } finally {
            busy = false
        }
    }

    // starts sending a video to the video tool, or carries on with the one already started
    fun sendVideo(uri: Uri) = viewModelScope.launch {
        // a book of the same title that already has an epub is carried on from
        val known = books.firstOrNull {
            // Titles match ignoring case and the current title's surrounding spaces, and only
            // books with an epub count.
            it.title.equals(title.trim(), true) && it.epub.isNotBlank()
        }
        // base reaches startVideoUpload only for a new upload. It is the known book's epub first,
        // else this session's readyFile when pages were sent, else empty.
        val base = when {
            known != null -> known.epub
            sentPages > 0 -> readyFile     // the book being scanned here
            else -> ""
        }
        // A value the user already typed is never overwritten.
        if (known != null && skipUpTo.isBlank() && known.lastPage > 0) {
            // fill in how far it already goes
            skipUpTo = known.lastPage.toString()
        }
        // Saves the title, skipUpTo and the other fields before an upload that may outlive the
        // app.
        remember()

        busy = true
        // Clears the earlier finished video on screen and in prefs, so an old result isn't offered
        // while this one runs.
        videoReady = ""
        prefs.edit().remove("videoReady").apply()

        val app = getApplication<Application>()
        // keep access to the file after closing the app, so an unfinished upload can
        // carry on another time
        runCatching {
            // Failure here is ignored. The upload can still run now; only a later resume may lose
            // access and land in the SecurityException branch.
            app.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        try {
            // A null cursor or an empty one gives -1, and any size of zero or less stops before an
            // upload id is requested.
            val size = app.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getLong(0) else -1L } ?: -1L
            if (size <= 0L) throw IOException("Couldn't tell how big the video is.")

            // the same video as last time and nothing finished sending yet, carry on
            // from wherever it got to rather than starting over
            val sameAsBefore = prefs.getString("upId", null) != null &&
                prefs.getString("upUri", "") == uri.toString() &&
                prefs.getLong("upSize", 0L) == size
            // Only a new or different video asks for a fresh upload id. The id, URI and size are
            // stored together because they are all uploadVideo reads.
            if (!sameAsBefore) {
                val id = withContext(Dispatchers.IO) { startVideoUpload(base, size) }
                prefs.edit()
                    .putString("upId", id)
                    .putString("upUri", uri.toString())
                    .putLong("upSize", size)
                    .apply()
            }
        } catch (e: Exception) {
            // This failure happens before any bytes are sent, so only busy and progress are reset.
            message = "Couldn't send the video. Are you home or on the VPN? (${e.message})"
            progress = null
            busy = false
            return@launch
        }
        // Launched as its own coroutine, so this one ends while the upload carries on.
        uploadVideo()
    }

    // sends the chosen video; what it needs is kept in prefs, so it can run again after
    // the app was closed
    private fun uploadVideo() = viewModelScope.launch {
        // With no stored id there is nothing to send, and busy is left untouched.
        val id = prefs.getString("upId", null) ?: return@launch
        val uri = Uri.parse(prefs.getString("upUri", "") ?: "")
        val size = prefs.getLong("upSize", 0L)
        val app = getApplication<Application>()
        // Built from the current videoServer and videoToken, so edits to them apply on the next
        // resume.
        val tool = VideoTool(videoServer, videoToken)

        busy = true
        // A failure to start the keeper is ignored and the upload goes ahead; finally always stops
        // the keeper.
        runCatching { UploadKeeper.start(app) }
        try {
            withContext(Dispatchers.IO) { uploadVideoBytes(tool, id, size, app, uri) { progress = it } }
            val job = withContext(Dispatchers.IO) { finishVideoUpload(tool, id) }
            // The upload keys are removed and the job id is stored in one edit, so a restart
            // either resumes the upload or follows the job, never both.
            prefs.edit().remove("upId").remove("upUri").remove("upSize")
                .putString("videoJob", job.id).apply()
            followVideo(job.id)
        } catch (e: UploadGone) {
            prefs.edit().remove("upId").remove("upUri").remove("upSize").apply()
            message = "The video tool lost this upload. Pick the video again."
            progress = null
            busy = false
        } catch (e: SecurityException) {
            // without permission to read the file the same video has to be picked again
            message = "The app can't open that video any more. Pick it again and it carries on where it stopped."
            progress = null
            busy = false
        } catch (e: Exception) {
            // the upload id is kept, so reopening the app carries on
            message = "Couldn't finish sending (${e.message}). Open the app again and it carries on."
            progress = null
            busy = false
        } finally {
            UploadKeeper.stop(app)
        }
    }

    // polls the video tool until the job is done, fails or is lost
    private fun followVideo(job: String) = viewModelScope.launch {
        // busy stays true until the job ends, fails or is lost, or until polling gives up; every
        // exit clears it.
        busy = true
        var misses = 0
        while (true) {
            val j = try {
                withContext(Dispatchers.IO) { videoJob(job) }
            } catch (e: Exception) {
                // stops only after 60 misses in a row
                if (++misses > 60) {
                    message = "Lost touch with the video tool. Open the app again later to check."
                    progress = null; busy = false; return@launch
                }
                message = "Waiting for the video tool..."; delay(5_000); continue
            }
            misses = 0

            // A null job means the tool no longer knows this id. The stored job is dropped so
            // start-up stops following it.
            if (j == null) {
                message = "The video tool doesn't know this video any more. Send it again."
                prefs.edit().remove("videoJob").apply(); progress = null; busy = false; return@launch
            }
            if (j.stage == "done") {
                // Stored as id|title for saveVideoBook, which splits it at the first bar.
                videoReady = "${j.id}|${j.title}"
                prefs.edit().putString("videoReady", videoReady).remove("videoJob").apply()
                // the book list is reloaded, and the matching book's epub and last page taken
                val list = runCatching { withContext(Dispatchers.IO) { bookList() } }.getOrNull()
                list?.let { books = it }
                // With no matching title, readyFile and lastPage stay as they were.
                books.firstOrNull { it.title.equals(title.trim(), true) }?.let {
                    readyFile = it.epub; lastPage = it.lastPage
                    skipUpTo = if (it.lastPage > 0) it.lastPage.toString() else ""
                    prefs.edit().putString("readyFile", readyFile).putInt("lastPage", lastPage).apply()
                    remember()
                }
                message = "Done: ${j.pages} pages." +
                    if (j.doubts > 0) " ${j.doubts} words the reader wasn't sure about." else " No doubtful words."
                // Unlike the other exits, break falls through to the clean-up after the loop.
                break
            }
            if (j.stage == "failed") {
                message = "The video tool failed: ${j.error}"
                prefs.edit().remove("videoJob").apply(); progress = null; busy = false; return@launch
            }
            message = when (j.stage) {
                "reading" -> "Reading page pictures: ${j.done} of ${j.total}"
                "extracting frames" -> "Pulling pictures out of the video..."
                "queued" -> "Waiting in line..."
                else -> "${j.stage.replaceFirstChar { it.uppercase() }}..."
            } + "\nYou can close the app; it keeps going."
            // Only the reading stage has a fraction; for example, 30 of 120 gives 0.25. Other
            // stages show no bar.
            progress = if (j.stage == "reading" && j.total > 0) j.done.toFloat() / j.total else null
            delay(3_000)
        }
        progress = null
        busy = false
    }

    // saves the video tool's epub to the phone's downloads
    suspend fun saveVideoBook(): Uri = withContext(Dispatchers.IO) {
        // The id ends at the first bar and the name is everything after it; for example, "7|Moby
        // Dick" gives id "7" and "Moby Dick.epub".
        val id = videoReady.substringBefore('|')
        val name = videoReady.substringAfter('|') + ".epub"
        val app = getApplication<Application>()
        val resolver = app.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/epub+zip")
            // IS_PENDING 1 keeps the entry hidden from other apps until it is set back to 0 after
            // the copy.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        try {
            VideoTool(videoServer, videoToken).download(id) { input ->
                resolver.openOutputStream(uri)!!.use { out -> input.copyTo(out) }
            }
        } catch (e: Exception) {
            // The half-written entry is removed before the error goes to the caller.
            resolver.delete(uri, null, null); throw e
        }
        resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        uri
    }

    /**
     * Swaps page i with the page by steps away; for example, move(2, -1) swaps pages 2 and 1. A
     * target outside the list, such as move(0, -1), changes nothing.
     */
    fun move(i: Int, by: Int) {
        val j = i + by
        if (j !in pages.indices) return
        val l = pages.toMutableList()
        val tmp = l[i]; l[i] = l[j]; l[j] = tmp
        updatePages(l)
    }

    fun delete(i: Int) {
        val f = pages[i]
        // The list is updated and saved before the file itself is removed.
        updatePages(pages.filterIndexed { k, _ -> k != i })
        f.delete()
    }

    // forgetting is clean, too, so the queue does not reappear on the next start
    fun newBook() {
        // Clears the stored pages and the cover, then resets each per-book field and its pref key.
        // Server settings, mode and any video state are left as they are.
        store.clear()
        store.coverFile.delete()
        pages = emptyList()
        hasCover = false
        coverSent = false
        sentPages = 0
        title = ""; author = ""; readyFile = ""; skipUpTo = ""; message = ""
        lastThumb = null; lastPage = 0
        prefs.edit()
            .remove("readyFile").remove("sentPages").remove("coverSent").remove("lastPage")
            .remove("skipUpTo")
            .apply()
        // remember() then overwrites the saved title, author and skipUpTo with the blanks.
        remember()
    }

    // carries on a book already on the scanner
    fun continueBook(b: Scanner.Book) {
        // Unsent pages would otherwise be sent as part of the picked book, so the switch waits
        // until the queue is empty.
        if (pages.isNotEmpty()) {
            message = "Send or clear the ${pages.size} new pages first, then pick the book."
            return
        }
        // The old cover is dropped. The picked book's counters come from the book list and are
        // saved, so a restart keeps them.
        store.coverFile.delete()
        hasCover = false
        coverSent = false
        mode = "book"
        title = b.title
        author = b.author
        // A non-zero sentPages means a later cover read keeps the picked title.
        sentPages = b.photos
        lastPage = b.lastPage
        readyFile = b.epub
        skipUpTo = if (b.lastPage > 0) b.lastPage.toString() else ""
        message = if (b.lastPage > 0) "Picked up \"${b.title}\". You left off at page ${b.lastPage}."
            else "Picked up \"${b.title}\"."
        prefs.edit()
            .putInt("sentPages", sentPages)
            .putInt("lastPage", lastPage)
            .putBoolean("coverSent", false)
            .putString("readyFile", readyFile)
            .apply()
        remember()
    }

    // the job id is kept first, so that an app closed here reopens and goes back to
    // following it
    fun send() = viewModelScope.launch {
        // Saves the typed fields first, so they match the job if the app restarts.
        remember()
        busy = true
        readyFile = ""
        message = "Sending pages..."
        progress = 0f
        // batch is a snapshot: pages added while sending are not in it and stay queued.
        val batch = pages
        val book = mode == "book"
        // The cover goes along only in book mode, only while it is unsent, and only when a cover
        // file exists.
        val cover = if (book && hasCover && !coverSent) store.coverFile else null
        try {
            val job = withContext(Dispatchers.IO) { sendBatch(batch, cover, book) }
            prefs.edit().putString("job", job).apply()
            // what has been sent leaves the queue; pages added while sending stay
            batch.forEach { it.delete() }
            // Only the sent files leave the list.
            updatePages(pages.filterNot { it in batch })
            lastThumb = null

            if (book) {
                // Counted up right away. finished() may later replace the count with the scanner's
                // own when that is above zero.
                sentPages += batch.size
                if (cover != null) coverSent = true
                prefs.edit().putInt("sentPages", sentPages).putBoolean("coverSent", coverSent).apply()
            }
            follow(job)
        } catch (e: Exception) {
            // A failure inside sendBatch leaves every page queued and uncounted, so the same pages
            // can simply be sent again.
            message = "Couldn't reach the scanner. Are you home or on the VPN? (${e.message})"
            progress = null
            busy = false
        }
    }

    /**
     * Polls every 2 s while the job's state is running; any other state ends the loop.
     */
    private fun follow(job: String) = viewModelScope.launch {
        busy = true
        var misses = 0
        while (true) {
            val s = try {
                withContext(Dispatchers.IO) { followStatus(job) }
            } catch (e: Exception) {
                // keeps trying for 30 misses in a row before giving up
                if (++misses > 30) {
                    message = "Lost touch with the scanner. Open the app again later to check."
                    progress = null
                    busy = false
                    return@launch
                }
                message = "Waiting for the scanner..."
                delay(4_000)
                continue
            }
            misses = 0

            // A null status means the scanner doesn't know this job. Its id is dropped so it isn't
            // resumed.
            if (s == null) {
                message = "The scanner restarted and lost this job. Send the pages again."
                prefs.edit().remove("job").apply()
                progress = null
                busy = false
                return@launch
            }

            message = s.msg + if (s.state == "running") "\nYou can close the app; it keeps going." else ""
            // For example, 12 of 48 done gives 0.25; a total of 0 shows no bar instead of dividing
            // by zero.
            progress = if (s.total > 0) s.done.toFloat() / s.total else null

            if (s.state != "running") {
                // Only the done state updates the book counters; any other end state just shows
                // the result text.
                if (s.state == "done") finished(s)
                prefs.edit().remove("job").apply()
                message = s.result
                // Reloading the book list after the job lets refreshBooks pick up the new last
                // page.
                refreshBooks()
                progress = null
                busy = false
                return@launch
            }
            delay(2_000)
        }
    }

    /**
     * Counters are taken from the status only in book mode, and a page count of 0 keeps the local
     * count. The file path is cut to its last part; for example, "out/x.epub" gives "x.epub".
     */
    private fun finished(st: Scanner.Status) {
        if (mode == "book") {
            if (st.pages > 0) sentPages = st.pages
            lastPage = st.lastPage
            prefs.edit().putInt("sentPages", sentPages).putInt("lastPage", lastPage).apply()
        }
        if (st.file.isNotBlank()) {
            readyFile = st.file.substringAfterLast('/')
            prefs.edit().putString("readyFile", readyFile).apply()
        }
    }

    /**
     * A failed fetch returns without changing anything. This match compares titles exactly, while
     * sendVideo and followVideo ignore case.
     */
    fun refreshBooks(checkCurrent: Boolean = false) = viewModelScope.launch {
        val list = runCatching { withContext(Dispatchers.IO) { bookList() } }.getOrNull()
            ?: return@launch
        books = list
        // if this book is on the server with pages from earlier, its last page is taken
        val m = list.firstOrNull { it.title == title }
        // lastPage is taken only when this session has sent pages and the server reports a page
        // above 0.
        if (m != null && sentPages > 0 && m.lastPage > 0) {
            lastPage = m.lastPage
            prefs.edit().putInt("lastPage", lastPage).apply()
        }
        // only the check at start-up forgets a book the server no longer has
        if (checkCurrent && sentPages > 0 && m == null) {
            // Only the sent count, cover flag and file name are forgotten; the title and author
            // stay.
            sentPages = 0; coverSent = false; readyFile = ""
            prefs.edit().remove("sentPages").remove("coverSent").remove("readyFile").apply()
        }
    }

    // saves the finished epub to the phone's downloads
    suspend fun saveToPhone(name: String): Uri = withContext(Dispatchers.IO) {
        // Uses the same pending-then-publish steps as saveVideoBook, but the file is fetched from
        // the scanner at server by the given name.
        val app = getApplication<Application>()
        val resolver = app.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/epub+zip")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        try {
            Scanner(server).download(name) { input ->
                resolver.openOutputStream(uri)!!.use { out -> input.copyTo(out) }
            }
        } catch (e: Exception) {
            // no empty file left in the downloads folder
            resolver.delete(uri, null, null); throw e
        }
        resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        uri
    }

    /**
     * Sends the video from where the video tool says it got to, in pieces of up to 4 MiB, and
     * reports the fraction received. Throws UploadGone when the tool no longer knows the upload.
     */
    private fun uploadVideoBytes(
        tool: VideoTool, id: String, size: Long, app: Context, uri: Uri, progress: (Float) -> Unit,
    ) {
        var at = tool.received(id) ?: throw UploadGone()
        val buf = ByteArray(4 shl 20)
        progress(at.toFloat() / size)
        while (at < size) {
            // The file is read from the offset the tool asked for; a 409 answer moves that offset,
            // and the file is then opened again there.
            app.contentResolver.openInputStream(uri)!!.use { input ->
                if (input.skip(at) != at) throw IOException("The video is shorter than before.")
                while (at < size) {
                    val n = input.read(buf)
                    if (n < 0) throw IOException("The video is shorter than before.")
                    val got = tool.sendPiece(id, at, buf, n)
                    val moved = got != at + n
                    at = got
                    progress(at.toFloat() / size)
                    if (moved) break
                }
            }
        }
    }

    class UploadGone : Exception()
}
