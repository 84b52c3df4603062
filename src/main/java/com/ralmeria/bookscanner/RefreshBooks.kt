package com.ralmeria.bookscanner

/** Pull the books listed by the server. */
fun ScanModel.refreshBooks(): List<Scanner.Book> = Scanner(server).books()
