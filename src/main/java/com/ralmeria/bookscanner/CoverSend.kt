package com.ralmeria.bookscanner

/** Send the cover file to the server. */
fun ScanModel.coverSend(): Pair<String, Boolean> = Scanner(server).sendCover(store.coverFile)
