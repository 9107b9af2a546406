/*
 * CourierApplication sets up App before any screen or service exists. MainActivity hosts the
 * Compose root and, when location permission is missing, asks for location permissions plus
 * notifications on API 33 and later. It passes a route from a notification intent to
 * PendingNavigation both on creation and in onNewIntent. onStart and onStop keep
 * AppLifecycle.isForeground in step with visibility, and other code reads that flag to choose
 * between in-app overlays and system notifications.
 */
package ru.ralvotor.courier

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import ru.ralvotor.courier.ui.CourierRoot

/** Процесс приложения: глобальный контейнер [App] готов до первого экрана и сервисов. */
class CourierApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        App.init(this)
    }
}

class MainActivity : ComponentActivity() {
    /**
     * The launcher is registered as a property initializer because result launchers must be
     * registered before the activity is started.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Разрешение выдано уже на смене — запускаем геотрансляцию сразу.
        if (LocationState.enabled.value && hasLocationPermission(this)) LocationForegroundService.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        followRoute(intent)
        if (!hasLocationPermission(this)) {
            val wanted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
                if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
            permissionRequest.launch(wanted.toTypedArray())
        }
        setContent { CourierRoot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        followRoute(intent)
    }

    override fun onStart() {
        super.onStart()
        AppLifecycle.isForeground = true
        App.ws.reconnectIfNeeded()
    }

    override fun onStop() {
        // The flag is cleared before super.onStop, so events handled from here on are treated as
        // background.
        AppLifecycle.isForeground = false
        super.onStop()
    }

    /** Маршрут из уведомления (см. [Notifier.EXTRA_ROUTE]). */
    private fun followRoute(intent: Intent?) {
        intent?.getStringExtra(Notifier.EXTRA_ROUTE)?.let { PendingNavigation.target.value = it }
    }
}
