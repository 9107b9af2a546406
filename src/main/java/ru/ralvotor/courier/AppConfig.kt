package ru.ralvotor.courier

/** Конфигурация сборки: адреса бекенда и параметры геолокации. */
object AppConfig {
    /**
     * These are const val, inlined at compile time, so a change requires a rebuild.
     */
    const val BASE_URL: String = "https://backend.example"

    /** Адрес realtime-соединения (WebSocket, схема `wss://`). */
    const val WS_URL: String = "wss://backend.example"

    /** Интервал отправки геолокации (мс). */
    const val LOCATION_UPDATE_INTERVAL_MS: Long = 20_000L

    /** Радиус подсказки «Вы у точки» вокруг точки маршрута, м. */
    const val GEO_ACTION_RADIUS_M: Double = 200.0
}
