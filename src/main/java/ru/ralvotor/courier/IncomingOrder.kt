/*
 * Holds an incoming order offer and renders its pickup distance and time as Russian text; creation
 * time comes from the monotonic elapsed-realtime clock.
 */
package ru.ralvotor.courier

import android.os.SystemClock
import java.util.Locale

data class IncomingOrder(
    val orderId: String,
    val pickupAddress: String?,
    val cost: String?,
    val groupId: Int? = null,
    val ordersCount: Int = 0,
    val partnerName: String? = null,
    val partnerLogoUrl: String? = null,
    // ETA до забора.
    val pickupDistanceKm: Double? = null,
    val pickupDurationMin: Double? = null,
    // SystemClock.elapsedRealtime() на момент создания.
    val startedAtElapsed: Long = SystemClock.elapsedRealtime(),
) {
    /** «Расстояние до забора + время». null, если расстояние неизвестно. */
    fun pickupEtaText(): String? {
        val d = pickupDistanceKm ?: return null
        // Under 1 km it shows rounded metres, so 0.4567 gives 457 м; otherwise one decimal in
        // Russian format, so 2.34 gives 2,3 км.
        val dist = if (d < 1.0) "${Math.round(d * 1000)} м" else String.format(Locale("ru"), "%.1f км", d)
        val m = pickupDurationMin
        // Unknown durations and durations under one minute are dropped; 12.6 rounds to ~13.
        return if (m != null && m >= 1) "$dist · ~${Math.round(m)} мин до забора" else "$dist до забора"
    }
}
