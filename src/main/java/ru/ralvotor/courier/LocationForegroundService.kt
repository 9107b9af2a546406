/*
 * A foreground service that runs during a shift and streams the courier's position. On creation it
 * posts its ongoing notification, subscribes to the GPS and network providers on the main looper,
 * and schedules sendTick. The providers only write the newest point into
 * LocationState.lastLocation. sendTick runs on the main handler every LOCATION_UPDATE_INTERVAL_MS
 * and sends whatever point is stored, so the send rate stays fixed no matter how often points
 * arrive. If no newer point has come in, the same one is sent again. onDestroy cancels the tick
 * and the subscription, and start and stop are the entry points for other code.
 */
package ru.ralvotor.courier

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * Геотрансляция на смене: точки LocationManager попадают в [LocationState.lastLocation] и раз в
 * [AppConfig.LOCATION_UPDATE_INTERVAL_MS] уходят на сервер — по WebSocket, пока он подключён,
 * иначе HTTP-запросом.
 */
class LocationForegroundService : Service(), LocationListener {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * It re-posts itself at the end of each run, so it repeats until onDestroy removes it. While
     * no point exists it sends nothing but still reschedules.
     */
    private val sendTick = object : Runnable {
        override fun run() {
            LocationState.lastLocation.value?.let { send(it) }
            handler.postDelayed(this, AppConfig.LOCATION_UPDATE_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once, and later starts reuse it.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Геолокация", NotificationManager.IMPORTANCE_LOW))
        }
        // startForeground is called straight away in onCreate, because a service started with
        // startForegroundService must enter the foreground promptly.
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle("Вы на смене")
            .setContentText("Передаём местоположение диспетчеру")
            .setOngoing(true)
            .build())
        requestUpdates()
        // The first send happens one full interval after start, not immediately.
        handler.postDelayed(sendTick, AppConfig.LOCATION_UPDATE_INTERVAL_MS)
    }

    // Сервис запускается только при выданном разрешении (App.init).
    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        // Without either location permission the service stops itself instead of subscribing.
        if (!hasLocationPermission(this)) { stopSelf(); return }
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!lm.isProviderEnabled(provider)) continue
            // A cached fix only fills lastLocation when nothing is stored yet. Because GPS is
            // checked first, its cached fix wins when both providers have one.
            lm.getLastKnownLocation(provider)?.let { if (LocationState.lastLocation.value == null) LocationState.lastLocation.value = it }
            // Points are requested at half the send interval and at least 5 metres apart. For
            // example, a 10000 ms interval asks providers for updates every 5000 ms.
            lm.requestLocationUpdates(provider, AppConfig.LOCATION_UPDATE_INTERVAL_MS / 2, 5f, this, Looper.getMainLooper())
        }
    }

    override fun onLocationChanged(location: Location) {
        LocationState.lastLocation.value = location
    }

    private fun send(loc: Location) {
        // Speed and bearing go only over the socket, and only when the fix has them. The HTTP
        // fallback carries just latitude and longitude.
        if (App.ws.isConnected.value) {
            App.ws.sendLocation(
                loc.latitude, loc.longitude,
                if (loc.hasSpeed()) loc.speed.toDouble() else null,
                if (loc.hasBearing()) loc.bearing.toDouble() else null,
            )
        } else {
            // HTTP failures are swallowed, and the next tick tries again with the latest point.
            App.scope.launch { runCatching { ApiService.updateLocation(loc.latitude, loc.longitude) } }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(sendTick)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "location"
        private const val NOTIFICATION_ID = 43

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LocationForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationForegroundService::class.java))
        }
    }
}
