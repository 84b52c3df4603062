package com.ralmeria.bookscanner

import java.io.File

/**
 * Upload one batch and return the job id, updating the progress as bytes are sent.
 */
fun ScanModel.sendBatch(batch: List<File>, cover: File?, book: Boolean): String =
    Scanner(server).upload(mode, title.trim(), author.trim(), batch, cover,
        book && sentPages > 0) { sent, total -> progress = sent.toFloat() / total }
