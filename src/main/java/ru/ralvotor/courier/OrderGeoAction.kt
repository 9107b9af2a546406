/*
 * Serializable settings with an enabled flag (default true) plus separate pickup and delivery
 * radii.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both radii fall back to AppConfig.GEO_ACTION_RADIUS_M when their keys are missing.
 */
@Serializable
data class OrderGeoAction(
    val enabled: Boolean = true,
    @SerialName("pickup_radius_m") val pickupRadiusM: Double = AppConfig.GEO_ACTION_RADIUS_M,
    @SerialName("delivery_radius_m") val deliveryRadiusM: Double = AppConfig.GEO_ACTION_RADIUS_M
)
