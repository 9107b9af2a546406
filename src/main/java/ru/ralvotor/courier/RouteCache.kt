/*
 * Stores route geometry as JSON files under the app files directory, one per order id and key,
 * each holding [latitude, longitude] pairs; save and load both treat routes with fewer than two
 * points as absent.
 */
package ru.ralvotor.courier

import java.io.File
import org.json.JSONArray
import org.osmdroid.util.GeoPoint

/**
 * Локальный кэш геометрии маршрута по id заказа и ключу.
 */
object RouteCache {
    private val dir: File
        get() = File(App.getContext().filesDir, "route_cache").apply { mkdirs() }

    private fun file(orderId: Int, key: String) = File(dir, "order_${orderId}_$key.json")

    fun save(coords: List<GeoPoint>, orderId: Int, key: String) {
        // One point cannot form a line, so nothing is written and any earlier file for this key
        // stays.
        if (coords.size < 2) return
        val array = JSONArray()
        for (point in coords) {
            array.put(JSONArray().put(point.latitude).put(point.longitude))
        }
        // Write errors are swallowed, so a later load finds the previous file or none.
        runCatching {
            file(orderId, key).writeText(array.toString())
        }
    }

    fun load(orderId: Int, key: String): List<GeoPoint>? {
        val f = file(orderId, key)
        if (!f.exists()) return null
        return runCatching {
            val array = JSONArray(f.readText())
            (0 until array.length())
                .mapNotNull { i ->
                    val p = array.getJSONArray(i)
                    // Short entries are skipped; if fewer than two points remain, or parsing
                    // throws, load returns null.
                    if (p.length() >= 2) GeoPoint(p.getDouble(0), p.getDouble(1)) else null
                }
                .takeIf { it.size >= 2 }
        }.getOrNull()
    }
}
