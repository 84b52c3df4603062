package com.ralmeria.bookscanner

/** Read one video job's status. */
fun ScanModel.videoJob(job: String): VideoTool.Job? = VideoTool(videoServer, videoToken).job(job)
