/*
 * Per-zone balance record read from snake_case JSON keys; only zone_id is required, and the other
 * fields take their defaults when absent.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ZoneBalance(
    @SerialName("zone_id") val zoneId: Int,
    @SerialName("zone_name") val zoneName: String = "",
    val balance: Double = 0.0,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    @SerialName("commission_percent") val commissionPercent: Double? = null,
)
