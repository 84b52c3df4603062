package com.ralmeria.bookscanner

import android.net.Uri

import java.io.File

/** Turn an image file into a corrected page, or null if that fails. The file is deleted either way. */
fun ScanModel.pageFromFile(f: File): File? =
    runCatching { store.addFrom(Uri.fromFile(f)) }.getOrNull().also { f.delete() }
