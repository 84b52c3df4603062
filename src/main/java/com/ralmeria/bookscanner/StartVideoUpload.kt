package com.ralmeria.bookscanner

/**
 * Open a resumable upload of a [size]-byte video that carries on the book [base], and return its
 * id. The book goes on from skipUpTo, or from 0 when that is blank or not a number.
 */
fun ScanModel.startVideoUpload(base: String, size: Long): String =
    VideoTool(videoServer, videoToken)
        .startUpload(title.trim(), author.trim(), base, skipUpTo.trim().toIntOrNull() ?: 0, size)
