/*
 * Helpers for the order detail screen: a straight-line distance from the courier's last known
 * location to a point, and three suspend actions on App.orders. deliveryDone and assignCourier
 * report their outcome through a feedback state the caller displays. swipeConfirm reports only
 * failures, with a toast.
 */
package ru.ralvotor.courier.ui

import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.ralvotor.courier.App
import ru.ralvotor.courier.Order

// Расстояние от курьера до точки в метрах; null — нет GPS
internal fun distanceTo(loc: State<Location?>, lat: Double, lon: Double): Double? {
    // With no location fix it returns null before any computation.
    val here = loc.value ?: return null
    // distanceBetween writes the distance in metres into the first element.
    val res = FloatArray(1)
    Location.distanceBetween(here.latitude, here.longitude, lat, lon, res)
    return res[0].toDouble()
}

/** Marks the order as delivered. */
internal suspend fun deliveryDone(order: Order, feedback: MutableState<String?>) {
    // An exception from updateStatus is caught, and its message becomes the feedback text.
    runCatching { App.orders.updateStatus(order.id, "delivered") }
        .onSuccess { feedback.value = "Статус обновлён" }
        .onFailure { feedback.value = "Ошибка: ${it.message}" }
}

/** Marks a group order as out for delivery, so the client sees the courier on the map. */
internal suspend fun assignCourier(order: Order, courierId: Int, feedback: MutableState<String?>) {
    runCatching { App.orders.markOutForDelivery(order.id, courierId) }
        .onSuccess { feedback.value = "Отмечено на экране" }
        .onFailure { feedback.value = "Ошибка: ${it.message}" }
}

/** Accepts a created order by swipe. A failure only shows a toast. */
internal suspend fun swipeConfirm(order: Order, courierId: Int) {
    // Success is silent; only a failure produces a toast, carrying the exception message.
    runCatching { App.orders.respond(order.id, courierId, "accepted") }
        .onFailure { Toast.makeText(App.getContext(), it.message, Toast.LENGTH_LONG).show() }
}
