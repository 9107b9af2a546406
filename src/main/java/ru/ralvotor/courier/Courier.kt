/*
 * Holds one courier as a kotlinx.serialization data class whose SerialName annotations map
 * snake_case JSON keys to camelCase properties; only id and phone lack defaults, so they must be
 * present when decoding.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing middle name, coordinate or commission key decodes as null, not as an empty string or
 * zero.
 */
@Serializable
data class Courier(
    val id: Int,
    val phone: String,
    @SerialName("first_name") val firstName: String = "",
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("last_name") val lastName: String = "",
    val status: String = "",
    @SerialName("transport_type") val transportType: String = "",
    @SerialName("vehicle_type") val vehicleType: String = "",
    val rating: Double = 0.0,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("current_lat") val currentLat: Double? = null,
    @SerialName("current_lon") val currentLon: Double? = null,
    val balance: Double = 0.0,
    @SerialName("commission_percent") val commissionPercent: Double? = null,
    @SerialName("has_password") val hasPassword: Boolean = false,
)
