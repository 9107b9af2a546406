/*
 * Serializable response wrapping earning items; an absent items field decodes as empty.
 */
package ru.ralvotor.courier

import kotlinx.serialization.Serializable

@Serializable
data class CourierEarningsDetailResponse(
    val items: List<CourierEarningItem> = emptyList(),
)
