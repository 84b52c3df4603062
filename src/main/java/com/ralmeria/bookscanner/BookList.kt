package com.ralmeria.bookscanner

/** The books listed by the server. */
fun ScanModel.bookList(): List<Scanner.Book> = Scanner(server).books()
