package com.ralmeria.bookscanner

import android.net.Uri

import java.io.File

/** Turn one captured page into the corrected cover image, then delete the captured file. */
fun ScanModel.coverFromPage(f: File): File? = store.addFrom(Uri.fromFile(f), store.coverFile).also { f.delete() }
