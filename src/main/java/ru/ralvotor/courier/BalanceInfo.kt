/*
 * Holds balance settings decoded from snake_case JSON and derives whether orders can be received.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys that are missing take these defaults.
 */
@Serializable
data class BalanceInfo(
    val balance: Double = 0.0,
    @SerialName("commission_percent") val commissionPercent: Double = 25.0,
    @SerialName("min_balance") val minBalance: Double = 400.0,
    @SerialName("allow_negative") val allowNegative: Boolean = false,
    @SerialName("topup_enabled") val topupEnabled: Boolean = false,
    val providers: List<String> = emptyList(),
    @SerialName("primary_zone_id") val primaryZoneId: Int? = null,
    @SerialName("zone_balances") val zoneBalances: List<ZoneBalance> = emptyList(),
) {
    /**
     * Allowing negatives bypasses the minimum; otherwise a balance of 400.0 against the default
     * 400.0 passes, and 399.99 fails.
     */
    val canReceiveOrders: Boolean get() = allowNegative || balance >= minBalance
}
