package ru.ralvotor.courier

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// FirebaseMessagingService курьера. Новый заказ вне foreground → полноэкранное
// уведомление, в foreground → входящий заказ внутри приложения. Токен FCM
// регистрируется на сервере, если курьер уже авторизован.
//
// Типы push-уведомлений:
//   order_assigned / order_unassigned
//   news / general
//   chat_message / chat
//   published_group    — опубликован групп-заказ; в foreground дополнительно
//                        обновляется список опубликованных заказов
//   прочие с order_id  — новый заказ
class CourierMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Только для авторизованных.
        if (App.auth.isAuthenticated.value) {
            // Registration errors are swallowed by runCatching, and nothing here retries the
            // token.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { ApiService.registerPushToken(token, "android_fcm") }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        // Сообщение чата. Уведомление показываем только если приложение не в
        // foreground и эта переписка сейчас не открыта.
        if (data["type"] == "chat" || data["type"] == "chat_message") {
            // A chat push without chat_type is treated as the operator chat.
            val chatType = data["chat_type"] ?: "operator"
            // chat_order_id takes priority over order_id. A value that is not an integer is
            // treated as absent.
            val chatOrderId = data["chat_order_id"]?.toIntOrNull()
                ?: data["order_id"]?.toIntOrNull()
            val foreground = AppLifecycle.isForeground
            // This key is compared with App.chat.openChatKey. A client chat with no order id maps
            // to "client-0".
            val openKey = if (chatType == "operator") "operator"
                else "client-${chatOrderId ?: 0}"
            val chatOpen = App.chat.openChatKey == openKey
            if (!foreground && !chatOpen) {
                // Data fields win over the notification block, and a fixed text is used last.
                val title = data["title"] ?: message.notification?.title ?: "Новое сообщение"
                val body = data["body"] ?: message.notification?.body ?: ""
                Notifier.showChatNotification(chatType, chatOrderId, title, body)
            }
            return
        }

        // Сервисные пуши (новость/системное) — кладём в журнал уведомлений.
        if (data["type"] == "news" || data["type"] == "general") {
            val nTitle = data["title"] ?: "Уведомление"
            val nBody = data["body"] ?: data["content"] ?: ""
            val nImage = data["image"]
            val nType = data["type"] ?: "general"
            val nId = data["id"]
            // Уведомление показываем только если add() принял запись в журнал,
            // так список и уведомление не расходятся.
            if (App.notifications.add(nTitle, nBody, nType, image = nImage,
                    serverId = nId) != null) {
                Notifier.showNewsNotification(nTitle, nBody, nType, nImage)
            }
            return
        }

        // Push об изменении моих заказов. В фоне пишем в журнал и показываем
        // уведомление; в foreground только обновляем список.
        if (data["type"] == "order_assigned" || data["type"] == "order_unassigned") {
            val otype = data["type"] ?: "order_assigned"
            val assigned = otype == "order_assigned"
            val oid = data["order_id"]
            val title = data["title"] ?: message.notification?.title
                ?: if (assigned) "Вам назначен заказ" else "Заказ снят"
            val body = data["body"] ?: message.notification?.body
                ?: if (assigned) "Заказ №$oid назначен на вас" else "Заказ №$oid снят с вас"
            if (!AppLifecycle.isForeground) {
                // The journal entry is written only in the background, so an order change received
                // in the foreground is never logged.
                App.notifications.add(title, body, otype, oid)
                Notifier.showNewsNotification(title, body, otype, null)
            }
            // Список заказов обновляем в любом состоянии.
            App.scope.launch { App.orders.loadOrders() }
            return
        }

        // published_group — опубликован групп-заказ.
        if (data["type"] == "published_group") {
            // A missing or non-numeric group_id is passed on as null. orders_count defaults to 0.
            val gid = data["group_id"]?.toIntOrNull()
            val count = data["orders_count"]?.toIntOrNull() ?: 0
            App.notifications.handleNewGroup(gid, count)
            // В foreground сразу освежаем опубликованные заказы.
            if (AppLifecycle.isForeground) {
                App.scope.launch { App.orders.loadPublished() }
            }
            return
        }
        // Any other push without order_id is dropped silently.
        val orderId = data["order_id"] ?: return
        val pickup = data["pickup_address"] ?: ""
        // cost is passed on as the raw string, and may be null in both branches.
        if (AppLifecycle.isForeground) {
            // Приложение открыто — показываем входящий заказ внутри приложения.
            App.notifications.showIncoming(IncomingOrder(
                orderId = orderId, pickupAddress = pickup, cost = data["cost"],
                partnerName = data["partner_name"]?.ifBlank { null },
            ))
        } else {
            // В фоне — полноэкранное уведомление.
            Notifier.showIncomingOrderFullScreen(orderId, pickup, data["cost"])
        }
    }
}
