/*
 * Describes one delivered order's earnings as decoded from JSON, with snake_case keys mapped onto
 * properties.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to zero or null instead of failing.
 */
@Serializable
data class CourierEarningItem(
    @SerialName("order_id") val orderId: Int = 0,
    @SerialName("external_number") val externalNumber: String? = null,
    val address: String? = null,
    @SerialName("delivered_at") val deliveredAt: String? = null,
    val earned: Double = 0.0,
    val commission: Double = 0.0,
    val net: Double = 0.0,
)
