/*
 * What every test of the app shares: the two stand-ins of stubs/ on 127.0.0.1, the "scanner"
 * preferences pointed at them before anything starts, the app started as a user starts it, and a
 * wait that runs the main looper (and its delays) while the background work goes on.
 */
package com.ralmeria.bookscanner

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.HomeServices

abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var services: HomeServices
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("scanner", 0)

    @Before fun startServices() {
        services = HomeServices.start(0, 0, TOKEN, "Moby Dick", "Herman Melville")
        prefs.edit().putString("server", services.scannerUrl()).putString("videoServer", services.videoUrl())
            .putString("videoToken", TOKEN).commit()
        Robolectric.setupContentProvider(Files::class.java, "media")
        Robolectric.setupContentProvider(Files::class.java, "picked")
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stopServices() {
        scenario?.close()
        services.stop()
        // FileProvider and the view model factory keep the first test's folders and application
        // in statics, where each test has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun ActivityScenario<MainActivity>.model(): ScanModel {
        var m: ScanModel? = null
        onActivity { m = ViewModelProvider(it)[ScanModel::class.java] }
        return m!!
    }

    /** Runs the main looper, 100 ms of its clock at a time, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
    }

    /** A jpeg of one colour, as a camera or gallery would give. */
    fun jpeg(width: Int = 60, height: Int = 40, color: Int = Color.RED): ByteArray {
        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        b.eraseColor(color)
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    fun jpeg(f: File, width: Int = 60, height: Int = 40): File = f.apply { writeBytes(jpeg(width, height)) }

    /** Answers the activity the app started last (camera or picker) with [data], as Android would. */
    fun ActivityScenario<MainActivity>.answer(ok: Boolean = true, data: Intent = Intent(), camera: ByteArray? = null) =
        onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult.intent
            camera?.let { bytes ->
                val out = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                a.contentResolver.openOutputStream(out)!!.use { it.write(bytes) }
            }
            shadowOf(a).receiveResult(started, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }

    /** A file that a picker hands over, as content://picked/NAME. */
    fun picked(name: String, bytes: ByteArray): Uri {
        File(app.filesDir, "picked").mkdirs()
        File(app.filesDir, "picked/$name").writeBytes(bytes)
        return Uri.parse("content://picked/$name")
    }

    /** What was saved to Downloads under [uri]. */
    fun downloaded(uri: Uri): File = Files.file(app.filesDir, uri)

    /** Downloads (authority "media") and the picked files: each uri is a file in the app's files. */
    class Files : ContentProvider() {
        companion object {
            fun file(dir: File, uri: Uri) = File(dir, uri.authority + uri.path)
        }
        private fun file(uri: Uri) = file(context!!.filesDir, uri)
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).length())) }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val f = File(file(uri), values!!.getAsString("_display_name"))
            f.parentFile!!.mkdirs(); f.createNewFile()
            return Uri.withAppendedPath(uri, f.name)
        }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = if (file(uri).delete()) 1 else 0
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        const val TOKEN = "secret"
    }
}
