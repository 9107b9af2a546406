package ru.ralvotor.courier

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration

/** Простое глобальное ручное DI: контейнер + init(context). */
@Suppress("StaticFieldLeak")
object App {
    private lateinit var appContext: Context

    fun getContext(): Context = appContext

    /**
     * SupervisorJob means one failing child coroutine does not cancel the others; work runs on the
     * main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    lateinit var tokens: TokenStorage
    lateinit var settings: AppSettings
    lateinit var pointProgress: PointProgress

    val auth = AuthStore()
    val orders = OrderStore()
    val chat = ChatStore()
    val notifications = NotificationStore()

    /** realtime-транспорт. Настраивается в [init]. */
    val ws = WebSocketStore()

    /**
     * Must run before any lateinit storage is read, otherwise an
     * UninitializedPropertyAccessException is thrown.
     */
    fun init(context: Context) {
        // Only the application context is stored, so this global object holds no Activity.
        appContext = context.applicationContext
        tokens = TokenStorage(appContext)
        settings = AppSettings(appContext)
        pointProgress = PointProgress(appContext)
        // osmdroid refuses the OpenStreetMap tiles (MAPNIK) to its default user agent "osmdroid".
        Configuration.getInstance().userAgentValue = appContext.packageName
        ws.configure()

        // Геотрансляция по актуальному статусу смены курьера.
        scope.launch {
            // Reacts to every courier change; a null courier counts as offline and stops the
            // service.
            auth.courier.collect { courier ->
                val online = courier?.status == "online"
                // Set before starting or stopping, so observers see the state even when permission
                // is missing.
                LocationState.enabled.value = online
                if (online && hasLocationPermission(appContext)) {
                    LocationForegroundService.start(appContext)
                } else {
                    // Оффлайн или нет разрешения на геолокацию.
                    LocationForegroundService.stop(appContext)
                }
            }
        }
    }
}
