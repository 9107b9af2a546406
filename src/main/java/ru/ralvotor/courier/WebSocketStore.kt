/*
 * Wraps a WebSocketService, mirrors its connection state in a flow and routes incoming JSON
 * messages to the app-wide stores. configure wires the service callbacks and should run before
 * connect so that state changes and messages reach this store. The remembered token does two jobs:
 * connect skips a token that is already set, and reconnectIfNeeded acts only while a token is
 * held. handle takes the event name from "event", falling back to "type", and needs a "data"
 * object. Each known name updates local orders, notifications, balance or chat, and several start
 * a reload in App.scope; unknown names are ignored.
 */
package ru.ralvotor.courier

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class WebSocketStore {
    private val service = WebSocketService()
    /**
     * Set to true or false by the service callbacks, and cleared directly by disconnect.
     */
    val isConnected = MutableStateFlow(false)

    /**
     * Null means no session is wanted.
     */
    private var connectedToken: String? = null

    fun configure() {
        service.onConnect = {
            isConnected.value = true
        }
        service.onDisconnect = {
            isConnected.value = false
        }
        service.onMessage = { msg -> handle(msg) }
    }

    fun connect(token: String) {
        // Идемпотентно: если уже подключены с этим же токеном — не дёргаем
        // сокет.
        if (token == connectedToken) return
        // The token is stored before the service connects, so a repeat call with the same token
        // returns early even if that attempt failed; reconnectIfNeeded is then the way to retry.
        connectedToken = token
        service.connect(token)
    }

    /**
     * Переподключение, если токен есть, а сокет сейчас не подключён. */
    fun reconnectIfNeeded() {
        if (connectedToken != null && !isConnected.value) {
            service.reconnectNow()
        }
    }

    fun sendLocation(lat: Double, lon: Double, speed: Double?, bearing: Double?) {
        service.sendLocation(lat, lon, speed, bearing)
    }

    fun disconnect() {
        // Clearing the token first stops reconnectIfNeeded from reviving the socket and lets a
        // later connect with the same token go through.
        connectedToken = null
        service.disconnect()
        // Set here without waiting for the onDisconnect callback, so observers see the change at
        // once.
        isConnected.value = false
    }

    fun updateToken(token: String) {
        // The token is replaced without the same-token check, so a later connect with this token
        // returns early.
        connectedToken = token
        service.updateToken(token)
    }

    private fun handle(msg: JsonObject) {
        // For example, {"type":"new_order","data":{}} dispatches as new_order, because "event" is
        // absent.
        val type = msg["event"]?.jsonPrimitive?.contentOrNull
            ?: msg["type"]?.jsonPrimitive?.contentOrNull
        // A message whose data is missing or not an object is dropped whatever its event.
        val data = msg["data"] as? JsonObject ?: return
        when (type) {
            "order_assigned", "order_unassigned" -> {
                val isAssigned = type == "order_assigned"
                val orderId = data["order_id"]?.jsonPrimitive?.contentOrNull
                val title = data["title"]?.jsonPrimitive?.contentOrNull ?: if (isAssigned) "Вам назначен заказ" else "Заказ снят"
                val body = data["body"]?.jsonPrimitive?.contentOrNull ?: if (isAssigned) "Заказ №$orderId назначен на вас" else "Заказ №$orderId снят с вас"
                SoundPlayer.playNewOrderSound()
                App.notifications.add(title, body, type, orderId)
                if (!AppLifecycle.isForeground) {
                    // The system notification is shown only while the app is in the background.
                    Notifier.showNewsNotification(title, body, type, null)
                }
                App.scope.launch { 
                    App.orders.loadOrders()
                    App.orders.loadPublished()
                }
            }
            "order_updated", "order_created" -> {
                // Reads "id" first, then "order_id"; either must parse as an integer.
                val orderId = data["id"]?.jsonPrimitive?.intOrNull
                    ?: data["order_id"]?.jsonPrimitive?.intOrNull
                val status = data["status"]?.jsonPrimitive?.contentOrNull
                if (orderId != null) {
                    App.orders.updateStatusLocal(orderId, status)
                    if (type == "order_updated" && status == "assigned") {
                        // An order that became assigned is removed from the published list
                        // locally, before loadOrders reloads the courier's own orders.
                        App.orders.publishedOrders.value = App.orders.publishedOrders.value.filterNot { it.id == orderId }
                    }
                }
                App.scope.launch { App.orders.loadOrders() }
            }
            "new_group" -> {
                val groupId = data["group_id"]?.jsonPrimitive?.intOrNull
                // A missing or non-integer count becomes 0.
                val cnt = data["orders_count"]?.jsonPrimitive?.intOrNull ?: 0
                App.notifications.handleNewGroup(groupId, cnt)
                App.scope.launch { App.orders.loadPublished() }
            }
            "new_order" -> {
                App.notifications.handleNewOrder(data)
                App.scope.launch { App.orders.loadPublished() }
            }
            "balance_updated" -> {
                // The balance is read as text and parsed, so "125.50" becomes 125.5. If it fails
                // to parse, the whole message is ignored.
                val bal = data["balance"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: return
                // С zone_id обновляется баланс зоны, без него — основной.
                val zoneId = data["zone_id"]?.jsonPrimitive?.intOrNull
                if (zoneId != null) App.auth.applyZoneBalance(zoneId, bal) else App.auth.applyBalance(bal)
            }
            "group_dissolved" -> {
                val gid = data["group_id"]?.jsonPrimitive?.intOrNull
                if (gid != null) App.notifications.clearIncomingGroup(gid)
                App.scope.launch { App.orders.loadOrders(); App.orders.loadPublished() }
            }
            "order_removed" -> {
                val oid = data["order_id"]?.jsonPrimitive?.intOrNull
                if (oid != null) {
                    App.notifications.clearIncomingOrder(oid)
                    App.orders.removeOrder(oid)
                    // The system notification is cancelled by the order id written as a string.
                    Notifier.cancelOrderNotification(oid.toString())
                }
            }
            "chat_message" -> App.chat.handleIncoming(data)
            "chat_read" -> App.chat.handleChatRead(data)
            "pool_updated" -> App.scope.launch { App.orders.loadPublished() }
            "notification" -> {
                val title = data["title"]?.jsonPrimitive?.contentOrNull ?: "Уведомление"
                val body = data["body"]?.jsonPrimitive?.contentOrNull ?: ""
                val newsType = data["type"]?.jsonPrimitive?.contentOrNull ?: "general"
                val newsId = data["id"]?.jsonPrimitive?.contentOrNull
                val image = data["image"]?.jsonPrimitive?.contentOrNull
                val added = App.notifications.add(title, body, newsType, image = image, serverId = newsId)
                // Системное уведомление показываем, только если запись
                // действительно добавлена.
                if (added != null) {
                    Notifier.showNewsNotification(title, body, newsType, image)
                }
            }
        }
    }
}
