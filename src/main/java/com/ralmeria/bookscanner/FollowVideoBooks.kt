package com.ralmeria.bookscanner

/** The books listed by the server. */
fun ScanModel.followVideoBooks(): List<Scanner.Book> = Scanner(server).books()
