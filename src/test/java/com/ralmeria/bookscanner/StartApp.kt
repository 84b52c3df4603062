/*
 * Starts the app as a user would and shows its screen: MainActivity under Robolectric, with the
 * scanner and video tool addresses pointing at this machine. Run by name (README.md); the default
 * test run leaves it out. Prints the screen's texts and writes target/screen.png.
 */
package com.ralmeria.bookscanner

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        // addresses of stand-ins started by hand (README.md), else the ones started here
        System.getProperty("scanner")?.let { prefs.edit().putString("server", it).commit() }
        System.getProperty("videoTool")?.let { prefs.edit().putString("videoServer", it).commit() }
        System.getProperty("token")?.let { prefs.edit().putString("videoToken", it).commit() }
        val scenario = launch()
        waitFor { true }
        compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE).lines()
            .filter { "Text = " in it }.forEach { println(it.trim()) }
        val png = File("target/screen.png")
        scenario.onActivity { a ->
            val v = a.window.decorView
            val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(shot))
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${png.absolutePath}")
    }
}
