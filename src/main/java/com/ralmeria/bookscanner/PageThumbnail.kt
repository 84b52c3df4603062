package com.ralmeria.bookscanner

import android.graphics.Bitmap

import java.io.File

/** Decode one page into a small thumbnail. */
fun ScanModel.pageThumbnail(page: File): Bitmap? = store.thumbnail(page, 200)
