package com.ralmeria.bookscanner

/** Read one job's status. */
fun ScanModel.followStatus(job: String): Scanner.Status? = Scanner(server).status(job)
