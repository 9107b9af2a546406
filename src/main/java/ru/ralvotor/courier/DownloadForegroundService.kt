/*
 * Keeps the app in the foreground with an ongoing, low-importance notification while an offline
 * map downloads. Callers use start and stop from the companion object. The service posts its
 * notification in onCreate and does no work per command. It asks the system to restart it if it is
 * killed.
 */
package ru.ralvotor.courier

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class DownloadForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Called in onCreate so each new instance promptly becomes foreground, as a service
        // launched through startForegroundService must.
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY lets the system recreate the service after killing it, and onCreate then
        // posts the notification again.
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only if it is missing, so later starts reuse the existing one.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Загрузка карт", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle("Загрузка офлайн-карты")
            .setContentText("Карта скачивается в фоне")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "map_download"
        private const val NOTIFICATION_ID = 42

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DownloadForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DownloadForegroundService::class.java))
        }
    }
}
