/*
 * Serializable order point carrying an address, coordinates, order index and point type.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take defaults: zero coordinates and index, point type "intermediate".
 */
@Serializable
data class OrderPoint(
    val address: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    @SerialName("order_index") val orderIndex: Int = 0,
    @SerialName("point_type") val pointType: String = "intermediate"
)
