/*
 * Route point decoded from JSON keys order_id and point_type; defaults let missing keys still
 * decode.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupRoutePoint(
    @SerialName("order_id") val orderId: Int = 0,
    @SerialName("point_type") val pointType: String = "stop",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val address: String? = null,
)
