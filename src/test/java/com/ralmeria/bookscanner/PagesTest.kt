/*
 * Tests Pages, the app's folder of page photos: how load rebuilds the order from the saved list
 * and the files on disk, and how addFrom copies an image in.
 */
package com.ralmeria.bookscanner

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PagesTest : AppTest() {
    private val pages by lazy { Pages(app) }

    /**
     * Only the bounds are decoded, which gives the size without loading pixels.
     */
    private fun size(f: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(f.path, it) }.let { it.outWidth to it.outHeight }

    /**
     * gone.jpg is listed but has no file, so it is dropped. The unlisted files follow a, ordered
     * by lastModified with the older first.
     */
    @Test fun loadDropsMissingPagesAndAppendsUnlistedOnesOldestFirst() {
        val a = jpeg(File(pages.dir, "a.jpg"))
        val newer = jpeg(File(pages.dir, "newer.jpg")).apply { setLastModified(2_000_000) }
        val older = jpeg(File(pages.dir, "older.jpg")).apply { setLastModified(1_000_000) }
        pages.save(listOf(File(pages.dir, "gone.jpg"), a))
        assertEquals(listOf(a, older, newer), pages.load())
    }

    /**
     * A 60x40 photo tagged ROTATE_90 comes out 40x60. A 6000x300 photo is shrunk to MAX_SIDE wide
     * with its height kept in proportion. A text file gives null.
     */
    @Test fun addFromTurnsPagesUprightCapsTheirSizeAndRefusesNonImages() {
        val turned = jpeg(File(app.cacheDir, "turned.jpg"), 60, 40)
        ExifInterface(turned).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        assertEquals(40 to 60, size(pages.addFrom(Uri.fromFile(turned))!!))

        val big = jpeg(File(app.cacheDir, "big.jpg"), 6000, 300)
        assertEquals(Pages.MAX_SIDE to 130, size(pages.addFrom(Uri.fromFile(big))!!))

        val text = File(app.cacheDir, "text.jpg").apply { writeText("no picture") }
        assertNull(pages.addFrom(Uri.fromFile(text)))
    }
}
