/*
 * Holds one received notification as immutable data. isOrder is true only for the types
 * published_order and new_order; any other type counts as not an order.
 */
package ru.ralvotor.courier

/** Структурированная нотификация. */
data class AppNotification(
    val id: String,
    val title: String,
    val body: String,
    val type: String,           // например "published_order", "new_order"
    val receivedAt: Long,       // epoch ms
    val orderId: String? = null,
    val pickupAddress: String? = null,
    val imageUrl: String? = null,
    val isRead: Boolean = false,
) {
    val isOrder get() = type == "published_order" || type == "new_order"
}
