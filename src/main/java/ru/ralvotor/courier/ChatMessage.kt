package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Chat message, serialized with snake_case field names. */
@Serializable
data class ChatMessage(
    val id: Int,
    @SerialName("chat_type") val chatType: String = "operator",
    @SerialName("order_id") val orderId: Int? = null,
    @SerialName("courier_id") val courierId: Int = 0,
    @SerialName("sender_role") val senderRole: String = "",
    @SerialName("sender_name") val senderName: String? = null,
    val text: String = "",
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
) {
    /** True when the message was sent by the courier. */
    fun isMine(): Boolean = senderRole == "courier"
}
