package com.ralmeria.bookscanner

import android.net.Uri

import java.io.File

/** Add the given images and return the newly-made pages, skipping any that cannot be imported. */
fun ScanModel.addedFiles(uris: List<Uri>): List<File> =
    uris.mapNotNull { runCatching { store.addFrom(it) }.getOrNull() }
