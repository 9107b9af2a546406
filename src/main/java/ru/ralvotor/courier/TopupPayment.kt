/*
 * Models a top-up payment decoded with kotlinx.serialization; only payment_id is required, and
 * other keys take their defaults when absent.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TopupPayment(
    @SerialName("payment_id") val paymentId: Int,
    val provider: String = "",
    val amount: Double = 0.0,
    val status: String = "pending",
    @SerialName("confirmation_url") val confirmationUrl: String? = null,
    val balance: Double? = null,
)
