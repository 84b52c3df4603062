package com.ralmeria.bookscanner

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest : AppTest() {
    @Test fun job1_startShowsTheLastRun() {
        prefs.edit().putString("title", "Moby Dick").putInt("sentPages", 0).commit()
        val pages = File(app.filesDir, "pages").apply { mkdirs() }
        jpeg(File(pages, "a.jpg")); jpeg(File(pages, "b.jpg"))
        File(pages, "order.txt").writeText("b.jpg\na.jpg")
        val s = launch()
        compose.onNodeWithText("Moby Dick").assertIsDisplayed()
        compose.onNodeWithText("Pages waiting: 2", substring = true).assertIsDisplayed()
        assertEquals(listOf("b.jpg", "a.jpg"), s.model().pages.map { it.name })
    }
}
