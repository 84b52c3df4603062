package com.ralmeria.bookscanner

/** Mark the upload complete and return the job the video tool started for it. */
fun finishVideoUpload(tool: VideoTool, id: String): VideoTool.Job = tool.finishUpload(id)
