/*
 * Keeps one book's pages as jpeg files in a private directory, with the page order stored as file
 * names, one per line, in an order file. addFrom imports a picked image by decoding it
 * downsampled, turning it upright from its EXIF orientation and capping its long edge at MAX_SIDE.
 * load rebuilds the list from the order file plus any unlisted jpegs, and save writes that list
 * back.
 */
package com.ralmeria.bookscanner

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max

/** Page storage for one book: a directory of jpegs + an order file. */
class Pages(context: Context) {
    private val resolver: ContentResolver = context.contentResolver
    /**
     * These directories are created when Pages is constructed, so later writes need not create
     * them.
     */
    val dir = File(context.filesDir, "pages").apply { mkdirs() }
    private val orderFile = File(dir, "order.txt")
    val shotsDir = File(context.filesDir, "shots").apply { mkdirs() }
    val coverFile = File(File(context.filesDir, "cover").apply { mkdirs() }, "cover.jpg")

    companion object {
        /** Long-edge cap in pixels for imported pages. */
        const val MAX_SIDE = 2600
    }

    fun load(): List<File> {
        val names =
            if (orderFile.exists()) orderFile.readLines().filter { it.isNotBlank() }
            else emptyList()
        // Listed names whose file no longer exists are dropped.
        val ordered = names.map { File(dir, it) }.filter { it.exists() }
        // Pages not yet in the order file are appended oldest first.
        val extra =
            dir.listFiles { f -> f.name.endsWith(".jpg") && f.name !in names }
                ?.sortedBy { it.lastModified() }
                ?: emptyList()
        return ordered + extra
    }

    fun save(pages: List<File>) {
        // The list goes to a temporary file that is then renamed onto the order file, so the order
        // file is not truncated while being written.
        val tmp = File(dir, "order.tmp")
        tmp.writeText(pages.joinToString("\n") { it.name })
        tmp.renameTo(orderFile)
    }

    /** Import a picked image: downscale + fix EXIF rotation, save as jpeg. */
    fun addFrom(uri: Uri, out: File = File(dir, UUID.randomUUID().toString() + ".jpg")): File? {
        // The uri is opened three times because each decode consumes its stream; a null stream
        // here makes the import return null.
        val orientation =
            resolver.openInputStream(uri)?.use {
                ExifInterface(it)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: return null
        val degrees =
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Halves the decode until another halving would drop the long edge below MAX_SIDE; an
        // 8000x6000 image gets sample 2 and decodes at 4000x3000.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2

        val raw =
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return null

        // Continuing that example, scale is 2600/4000 = 0.65; an image already within MAX_SIDE
        // gets a scale above 1 and is never enlarged.
        val scale = MAX_SIDE.toFloat() / max(raw.width, raw.height)
        var bmp: Bitmap = raw
        if (scale < 1f || degrees != 0f) {
            val m = Matrix()
            if (scale < 1f) m.postScale(scale, scale)
            m.postRotate(degrees)
            val rotated = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
            // The source is recycled only when createBitmap returned a different bitmap.
            if (rotated !== raw) raw.recycle()
            bmp = rotated
        }

        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        bmp.recycle()
        return out
    }

    /** Downsampled thumbnail. */
    fun thumbnail(file: File, side: Int = 320): Bitmap? {
        val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, b)
        var s = 1
        // Same halving against side; a 2600-pixel page with side 320 gets s = 8 and a 325-pixel
        // long edge.
        while (max(b.outWidth, b.outHeight) / (s * 2) >= side) s *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = s })
    }

    fun clear() {
        // This also deletes the order file, so load then returns an empty list.
        dir.listFiles()?.forEach { it.delete() }
    }
}
