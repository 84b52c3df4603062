/*
 * A foreground service with nothing to do but show that a video is being sent, so that the system
 * keeps the app alive while ScanModel uploads it.
 */
package com.ralmeria.bookscanner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Keeps the app in the foreground for as long as a video upload runs. */
class UploadKeeper : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Video upload", NotificationManager.IMPORTANCE_LOW)
        )
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_upload)
            .setContentTitle("Sending the video")
            .setContentText("The video is being sent to the video tool.")
            .setOngoing(true)
            .build()
        startForeground(1, n)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "upload"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, UploadKeeper::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, UploadKeeper::class.java))
        }
    }
}
