package com.ralmeria.bookscanner

/** Fetch the result of a cover job. */
fun ScanModel.coverResult(id: String): Scanner.Cover? = Scanner(server).coverResult(id)
