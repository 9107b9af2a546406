/*
 * Holds the in-app notification log, newest first and capped at MAX_ITEMS, and the single incoming
 * order shown as an overlay. handleNewOrder and handleNewGroup always log the event. In the
 * foreground they set incoming; in the background they pass it to Notifier as a system
 * notification. The overlay is cleared by order or group id, and fillIncomingDetails merges richer
 * data into it only while it still shows the same order. Both StateFlows are replaced with new
 * values on every change.
 */
package ru.ralvotor.courier

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Журнал уведомлений (новые сверху) и входящий заказ, который показывает оверлей. */
class NotificationStore {
    val items = MutableStateFlow<List<AppNotification>>(emptyList())
    val incoming = MutableStateFlow<IncomingOrder?>(null)

    /**
     * Добавить запись. Запись с уже известным [serverId] не добавляется повторно — тогда null.
     */
    fun add(
        title: String,
        body: String,
        type: String,
        orderId: String? = null,
        pickupAddress: String? = null,
        image: String? = null,
        serverId: String? = null,
    ): AppNotification? {
        // Deduplication applies only to server ids. Local entries get a random UUID and are never
        // treated as duplicates.
        if (serverId != null && items.value.any { it.id == serverId }) return null
        val n = AppNotification(
            id = serverId ?: UUID.randomUUID().toString(),
            title = title, body = body, type = type,
            receivedAt = System.currentTimeMillis(),
            orderId = orderId, pickupAddress = pickupAddress, imageUrl = image,
        )
        // Prepending and then take(MAX_ITEMS) drops the oldest entry, so the 101st add removes the
        // bottom one.
        items.value = (listOf(n) + items.value).take(MAX_ITEMS)
        return n
    }

    fun markAsRead(id: String) {
        items.value = items.value.map { if (it.id == id) it.copy(isRead = true) else it }
    }

    fun markAllAsRead() {
        items.value = items.value.map { it.copy(isRead = true) }
    }

    fun remove(id: String) {
        items.value = items.value.filter { it.id != id }
    }

    /** Новый опубликованный заказ: в журнал; в foreground — оверлей, в фоне — полноэкранное. */
    fun handleNewOrder(data: JsonObject) {
        // order_id is preferred and id is the fallback; with neither, the event is ignored.
        // contentOrNull returns a number as its text, so a numeric id becomes a string such as
        // "42".
        val orderId = data["order_id"]?.jsonPrimitive?.contentOrNull
            ?: data["id"]?.jsonPrimitive?.contentOrNull ?: return
        // A missing pickup address becomes an empty string, which serves as both the log body and
        // pickupAddress.
        val pickup = data["pickup_address"]?.jsonPrimitive?.contentOrNull ?: ""
        val cost = data["cost"]?.jsonPrimitive?.contentOrNull
        add("Новый заказ", pickup, "new_order", orderId, pickup)
        if (AppLifecycle.isForeground) {
            // A blank partner_name becomes null, and a missing orders_count becomes 0.
            showIncoming(IncomingOrder(
                orderId = orderId, pickupAddress = pickup, cost = cost,
                groupId = data["group_id"]?.jsonPrimitive?.intOrNull,
                ordersCount = data["orders_count"]?.jsonPrimitive?.intOrNull ?: 0,
                partnerName = data["partner_name"]?.jsonPrimitive?.contentOrNull?.ifBlank { null },
                partnerLogoUrl = data["partner_logo_url"]?.jsonPrimitive?.contentOrNull,
                pickupDistanceKm = data["pickup_distance_km"]?.jsonPrimitive?.doubleOrNull,
                pickupDurationMin = data["pickup_duration_min"]?.jsonPrimitive?.doubleOrNull,
            ))
        } else {
            Notifier.showIncomingOrderFullScreen(orderId, pickup, cost)
        }
    }

    /** Опубликован групповой заказ: принимается целиком. */
    fun handleNewGroup(groupId: Int?, count: Int) {
        if (groupId == null) return
        val body = "Заказов в группе: $count"
        // Group entries use the order id "group-{id}", which Notifier does not turn into an order
        // route.
        add("Новый групповой заказ", body, "published_order", "group-$groupId")
        if (AppLifecycle.isForeground) {
            showIncoming(IncomingOrder(orderId = "group-$groupId", pickupAddress = null, cost = null,
                groupId = groupId, ordersCount = count))
        } else {
            Notifier.showNewOrderNotification("group-$groupId", body)
        }
    }

    fun showIncoming(order: IncomingOrder) { incoming.value = order }

    fun clearIncoming() { incoming.value = null }

    fun clearIncomingOrder(orderId: Int) {
        // The ids are compared as strings, so order 42 clears an overlay whose orderId is "42" but
        // never a group overlay with "group-42".
        if (incoming.value?.orderId == orderId.toString()) clearIncoming()
    }

    fun clearIncomingGroup(groupId: Int) {
        if (incoming.value?.groupId == groupId) clearIncoming()
    }

    /** Дополнить показанный входящий заказ деталями из списка опубликованных. */
    fun fillIncomingDetails(
        orderId: String,
        partnerName: String?,
        partnerLogoUrl: String?,
        pickupAddress: String?,
        pickupDistanceKm: Double?,
        pickupDurationMin: Double?,
    ) {
        val cur = incoming.value ?: return
        if (cur.orderId != orderId) return
        // Non-null arguments replace the stored values, except a blank pickupAddress, which keeps
        // the current one. Null arguments keep what is there.
        incoming.value = cur.copy(
            partnerName = partnerName ?: cur.partnerName,
            partnerLogoUrl = partnerLogoUrl ?: cur.partnerLogoUrl,
            pickupAddress = pickupAddress?.ifBlank { null } ?: cur.pickupAddress,
            pickupDistanceKm = pickupDistanceKm ?: cur.pickupDistanceKm,
            pickupDurationMin = pickupDurationMin ?: cur.pickupDurationMin,
        )
    }

    private companion object {
        const val MAX_ITEMS = 100
    }
}
