/*
 * The app's one screen. It shows ScanModel's state and hands every button to it: the settings and
 * the book's details (each edit is kept at once), the camera and picker results, the page list
 * with its arrows, the scanner's books, and the two saves to Downloads, whose outcome is shown
 * under their buttons.
 */
package com.ralmeria.bookscanner

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.launch

/** The whole screen, driven by one ScanModel. */
@Composable
fun BookScannerApp(model: ScanModel = viewModel()) {
    // The context supplies the FileProvider authority, the package name and the cache folder for
    // the cover photo.
    val context = LocalContext.current
    // This scope belongs to the composition, so a save still running when the screen leaves the
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // where the last save to Downloads went, or why it failed
    var saved by remember { mutableStateOf("") }
    // the file the camera is writing into, kept across a recreated activity
    var shotPath by rememberSaveable { mutableStateOf("") }
    // This is the cover's counterpart of shotPath. It is set just before the camera opens and read
    // back in takeCover's callback.
    var coverPath by rememberSaveable { mutableStateOf("") }

    // The camera app cannot write to a plain path, so the file is handed over as a content Uri.
    // getUriForFile throws unless a FileProvider with this authority (package name plus ".files")
    // serves the folder that f lies in.
    fun cameraFile(f: File): Uri {
        return FileProvider.getUriForFile(context, context.packageName + ".files", f)
    }
    // A true result means the camera filled the file, and model.shot takes it over. On false the
    // empty or partial file is deleted so it does not linger in shotsDir.
    val takePage = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = File(shotPath)
        if (ok) model.shot(f) else f.delete()
    }
    val takeCover = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = File(coverPath)
        if (ok) model.cover(f) else f.delete()
    }
    // On cancel the picker returns an empty list, which is not passed on.
    val pickPages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        if (it.isNotEmpty()) model.add(it)
    }
    // OpenDocument gives null when nothing was chosen.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        if (it != null) model.sendVideo(it)
    }
    // Each press starts its own coroutine, and whichever finishes last decides the text. Any
    // Exception from the saver becomes a "Couldn't save" line instead of crashing the screen.
    fun save(what: suspend () -> Uri) {
        scope.launch {
            saved = try { "Saved to ${what()}" } catch (e: Exception) { "Couldn't save: ${e.message}" }
        }
    }
    // The bitmap is decoded again only when one of these two keys changes, not when the file
    // itself changes. A new cover therefore shows only if the model bumps coverVersion or flips
    // hasCover.
    val cover = remember(model.coverVersion, model.hasCover) {
        if (model.hasCover) model.pageThumbnail(model.store.coverFile) else null
    }

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each setting is written to the model and stored at once through
                        // model.remember(). A ScanModel built later from the same app therefore
                        // sees every keystroke, as job2 in JobsTest checks.
                        Field("Scanner address", model.server) { model.server = it; model.remember() }
                        Field("Video tool address", model.videoServer) { model.videoServer = it; model.remember() }
                        Field("Video token", model.videoToken) { model.videoToken = it; model.remember() }
                        Field("Title", model.title) { model.title = it; model.remember() }
                        Field("Author", model.author) { model.author = it; model.remember() }
                        Field("Already scanned up to page", model.skipUpTo) { model.skipUpTo = it; model.remember() }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The stored value ("book" or "document") differs from the label the
                            // user sees. Only the value is compared and saved.
                            listOf("book" to "Book", "document" to "Loose pages").forEach { (mode, label) ->
                                Row(
                                    Modifier.selectable(model.mode == mode) { model.mode = mode; model.remember() },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // onClick is null so the selectable Row is the one click
                                    // target, covering both the button and its label.
                                    RadioButton(selected = model.mode == mode, onClick = null)
                                    Text(label)
                                }
                            }
                        }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (model.busy) CircularProgressIndicator()
                        // A null progress hides the bar. sendBatch sets it to bytes sent divided
                        // by the total.
                        model.progress?.let { p -> LinearProgressIndicator(progress = { p }, Modifier.fillMaxWidth()) }
                        if (model.message.isNotBlank()) Text(model.message)
                        if (model.saving > 0) Text("Saving ${model.saving} photo(s)...")
                        // "Pages waiting" is the local list, while "Sent" and "Last page" come
                        // from what the scanner has already taken.
                        Text("Pages waiting: ${model.pages.size}. Sent: ${model.sentPages}. Last page: ${model.lastPage}.")
                        model.lastThumb?.let { Thumb(it, "Last photo") }
                        cover?.let { Thumb(it, "Cover") }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The millisecond timestamp gives each shot a fresh name in shotsDir. The
                        // path is stored before launching because the result callback only gets a
                        // Boolean.
                        Button(onClick = {
                            val f = File(model.store.shotsDir, "shot-${System.currentTimeMillis()}.jpg")
                            shotPath = f.path
                            takePage.launch(cameraFile(f))
                        }) { Text("Take page photo") }
                        OutlinedButton(onClick = { pickPages.launch("image/*") }) { Text("Add pages from gallery") }
                        // The cover goes to the cache folder, not shotsDir. Files left in shotsDir
                        // are taken up as pages when the app starts, as job13 in JobsTest shows.
                        OutlinedButton(onClick = {
                            val f = File(context.cacheDir, "cover-${System.currentTimeMillis()}.jpg")
                            coverPath = f.path
                            takeCover.launch(cameraFile(f))
                        }) { Text("Take cover photo") }
                        // Sending is refused while busy, so one batch cannot start on top of
                        // another.
                        Button(onClick = { model.send() }, enabled = model.pages.isNotEmpty() && !model.busy) {
                            Text("Send pages")
                        }
                        OutlinedButton(onClick = { model.newBook() }) { Text("New book") }
                        // readyFile is blank until the scanner has made an ebook, so the save
                        // button appears only then.
                        if (model.readyFile.isNotBlank()) {
                            Button(onClick = { save { model.saveToPhone(model.readyFile) } }) {
                                Text("Save ebook to phone")
                            }
                        }
                        OutlinedButton(onClick = { pickVideo.launch(arrayOf("video/*")) }) { Text("Send a video") }
                        // videoReady works the same way for the book made from a video.
                        if (model.videoReady.isNotBlank()) {
                            Button(onClick = { save { model.saveVideoBook() } }) { Text("Save video book to phone") }
                        }
                        if (saved.isNotBlank()) Text(saved)
                    }
                }
                // i is the row's current position, so Up passes -1 and Down passes +1 to
                // model.move. The labels are renumbered from i after every change.
                itemsIndexed(model.pages) { i, page ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The thumbnail is keyed on the page File, not the index. A moved page
                        // keeps its decoded bitmap, and each file is decoded once rather than on
                        // every recomposition.
                        val thumb = remember(page) { model.pageThumbnail(page) }
                        thumb?.let { Thumb(it, "Page ${i + 1}") }
                        Text("Page ${i + 1}", Modifier.weight(1f))
                        OutlinedButton(onClick = { model.move(i, -1) }) { Text("Up") }
                        OutlinedButton(onClick = { model.move(i, 1) }) { Text("Down") }
                        OutlinedButton(onClick = { model.delete(i) }) { Text("Delete") }
                    }
                }
                item {
                    OutlinedButton(onClick = { model.refreshBooks() }) { Text("Refresh the scanner's books") }
                }
                items(model.books) { b ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(b.title)
                            Text("${b.author} · ${b.photos} photos · last page ${b.lastPage}")
                        }
                        // Continue loads the listed book's title, sent count and ebook name into
                        // the model and sets skipUpTo from it (job9 in JobsTest).
                        OutlinedButton(onClick = { model.continueBook(b) }) { Text("Continue") }
                    }
                }
            }
        }
    }
}

/**
 * The field shows only what the model holds, so text appears only because onChange writes it back.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

/**
 * Thumb draws the bitmap in a fixed 80 dp square, whatever its own size.
 */
@Composable
private fun Thumb(bitmap: Bitmap, description: String) {
    Image(bitmap.asImageBitmap(), description, Modifier.size(80.dp))
}
