/*
 * Keeps each chat's message list and the unread counters in StateFlows that screens observe, keyed
 * by key(): "operator" or "client-{orderId}". Messages arrive three ways: load replaces a whole
 * chat with the server's list, send adds the server's returned message, and handleIncoming adds
 * WebSocket messages. The last two go through append, which drops duplicates by id. openChatKey is
 * set by the open chat screen, and it decides whether an incoming message reloads that
 * conversation or raises the unread counter and maybe a notification. handleChatRead marks our own
 * messages read when the other side reads them.
 */
package ru.ralvotor.courier

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Переписки курьера по ключу: "operator" — чат с оператором, "client-{orderId}" — с клиентом
 * заказа.
 */
class ChatStore {
    /**
     * Updates always build a new map with plus, which replaces the entry for one key and keeps the
     * rest, so collectors get a new value each time.
     */
    val messages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    val unread = MutableStateFlow(ApiService.ChatUnread(client = 0, operator = 0))

    /** Ключ открытой сейчас переписки; её входящие не дают уведомлений. */
    @Volatile
    var openChatKey: String? = null

    /**
     * Any chatType other than "operator" counts as a client chat, and a null orderId maps to
     * "client-0".
     */
    fun key(chatType: String, orderId: Int?): String =
        if (chatType == "operator") "operator" else "client-${orderId ?: 0}"

    /** Загрузить переписку; сервер отмечает её прочитанной, поэтому затем обновляем счётчик. */
    suspend fun load(chatType: String, orderId: Int? = null) {
        val list = ApiService.getChatMessages(chatType, orderId)
        messages.value = messages.value + (key(chatType, orderId) to list)
        loadUnread()
    }

    suspend fun send(chatType: String, text: String, orderId: Int? = null) {
        val msg = ApiService.sendChatMessage(chatType, text, orderId)
        append(msg)
        SoundPlayer.playSendSound()
    }

    suspend fun loadUnread() {
        // A failed request is swallowed and the previous counters stay in place.
        runCatching { unread.value = ApiService.getChatUnread() }
    }

    private fun append(msg: ChatMessage): Boolean {
        val k = key(msg.chatType, msg.orderId)
        val cur = messages.value[k].orEmpty()
        // A duplicate id returns false, and handleIncoming uses that to skip sound, counters and
        // notification.
        if (cur.any { it.id == msg.id }) return false
        messages.value = messages.value + (k to cur + msg)
        return true
    }

    /** Входящее сообщение из WebSocket. */
    fun handleIncoming(data: JsonObject) {
        val msg = runCatching { ApiService.json.decodeFromJsonElement(ChatMessage.serializer(), data) }.getOrNull() ?: return
        // Our own messages that come over the socket are stored but make no sound and change no
        // counter.
        if (!append(msg) || msg.isMine()) return
        SoundPlayer.playInboxSound()
        val k = key(msg.chatType, msg.orderId)
        if (k == openChatKey) {
            // Открытая переписка: перечитываем её, сервер отметит сообщения прочитанными.
            App.scope.launch { runCatching { load(msg.chatType, msg.orderId) } }
            return
        }
        val u = unread.value
        // Example: unread (client=2, operator=0) plus an operator message gives (2, 1). The
        // counter is only local until the next loadUnread replaces it with the server's numbers.
        unread.value = if (msg.chatType == "operator") u.copy(operator = u.operator + 1) else u.copy(client = u.client + 1)
        if (!AppLifecycle.isForeground) {
            Notifier.showChatNotification(msg.chatType, msg.orderId, msg.senderName ?: "Новое сообщение", msg.text)
        }
    }

    /** Собеседник прочитал переписку: наши сообщения в ней помечаются прочитанными. */
    fun handleChatRead(data: JsonObject) {
        val chatType = data["chat_type"]?.jsonPrimitive?.contentOrNull ?: return
        val k = key(chatType, data["order_id"]?.jsonPrimitive?.intOrNull)
        val cur = messages.value[k] ?: return
        // Only messages with isMine are changed. If this chat was never loaded, nothing happens.
        messages.value = messages.value + (k to cur.map { if (it.isMine()) it.copy(isRead = true) else it })
    }
}
