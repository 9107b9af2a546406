package ru.ralvotor.courier

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Локальная отметка посещённых точек заказа.
 * Ключ — order.id, значение — набор orderIndex уже отмеченных точек.
 */
class PointProgress(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("point_progress", Context.MODE_PRIVATE)

    /** Любое изменение помечаем увеличением версии — по ней UI перемеряет строки точек. */
    val version = MutableStateFlow(0)

    /** orderIndex точек, отмеченных для заказа. */
    fun visited(orderId: Int): Set<Int> =
        prefs.getStringSet("order_$orderId", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()

    /**
     * Returns the first intermediate point, in list order, whose orderIndex is not yet marked.
     * Returns null when all are marked or the list is empty.
     */
    fun nextPoint(order: Order): OrderPoint? {
        val done = visited(order.id)
        return order.intermediatePoints.firstOrNull { it.orderIndex !in done }
    }

    /** Помечает точку локально как посещённую. */
    fun markVisited(orderId: Int, pointIndex: Int) {
        // Set union, so marking an index twice leaves the stored set unchanged but still bumps
        // version.
        val updated = visited(orderId) + pointIndex
        prefs.edit().putStringSet("order_$orderId", updated.map { it.toString() }.toSet()).apply()
        version.value++
    }

    fun clear(orderId: Int) {
        // Without the key, visited() falls back to an empty set.
        prefs.edit().remove("order_$orderId").apply()
        version.value++
    }
}
