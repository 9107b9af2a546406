/*
 * Robolectric tests of the notifications journal, the operator and client chats, push messages and
 * WebSocket events, run through MainActivity against the stub backend. App's stores are global, so
 * they are reset before each test, and each launch closes the previous scenario. Tests make the
 * stub send news, assignments, chat messages and order changes, then wait on the screen or on
 * App.notifications, App.chat, App.orders and App.auth. Pushes go straight into a freshly built
 * messaging service. Shown notifications and their routes are read from the shadow
 * NotificationManager.
 */
package ru.ralvotor.courier

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.ralvotor.courier.stubs.Backend

/** Notifications journal, chats, push messages and realtime events, through MainActivity against the stub. */
@Config(qualifiers = "w411dp-h2200dp")
class MessagesTest : StubBackendTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    // The stores outlive a test in this JVM, as they would outlive a logout: each test starts as a fresh process.
    @Before fun freshStores() {
        // Clearing both the journal list and the incoming item, plus the chats and unread
        // counters, is what makes each test start like a fresh process.
        App.notifications.items.value = emptyList()
        App.notifications.clearIncoming()
        App.chat.messages.value = emptyMap()
        App.chat.unread.value = ApiService.ChatUnread(client = 0, operator = 0)
    }

    @After fun closeApp() { scenario?.close() }

    private fun start(intent: Intent? = null) {
        // Only one scenario is open at a time, so a second launch in a test replaces the first.
        scenario?.close()
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        waitText("Текущие")
    }

    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /**
     * Unlike the maps tests, text here must match a whole node, not a substring.
     */
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun connected() = waitFor { App.ws.isConnected.value }

    /** The app's current WebSocket. */
    private fun socket(): Any? = WebSocketStore::class.java.getDeclaredField("service").apply { isAccessible = true }.get(App.ws)
        .let { s -> WebSocketService::class.java.getDeclaredField("webSocket").apply { isAccessible = true }.get(s) }

    private fun journal(title: String) = App.notifications.items.value.filter { it.title == title }

    private val manager get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)

    private fun shown(title: String): Notification? =
        shadowOf(manager).allNotifications.lastOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /**
     * The route travels as an extra of the intent saved in the notification's content
     * PendingIntent. It is null when the notification carries no route.
     */
    private fun route(n: Notification?) = shadowOf(n!!.contentIntent).savedIntent.getStringExtra(Notifier.EXTRA_ROUTE)

    @Test fun journal_badgeMarkReadMarkAllRemove() {
        login(); start(); connected()
        Backend.sendNews("Новая зона", "Открыта зона «Юг»")
        Backend.assignOrder(201)
        // The badge reads 2 once both the news and the assignment have reached the journal.
        waitFor { rule.onAllNodes(hasContentDescription("Уведомления") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Уведомления").performClick()
        waitText("Новая зона")
        click("Вам назначен заказ")
        waitText("Заказ #201")
        // Opening an entry marks it read and navigates to its order.
        assertTrue(journal("Вам назначен заказ").single().isRead)
        rule.onNodeWithContentDescription("Назад").performClick()
        click("Прочитать все")
        gone("Прочитать все")
        // Removes the first entry, which is the assignment; only the news remains.
        rule.onAllNodesWithContentDescription("Удалить")[0].performClick()
        gone("Вам назначен заказ")
        assertEquals(listOf("Новая зона"), App.notifications.items.value.map { it.title })
        rule.onNodeWithContentDescription("Назад").performClick()
        waitText("Текущие")
        // The news left is already read, so the badge no longer shows 1.
        assertTrue(rule.onAllNodes(hasContentDescription("Уведомления") and hasText("1")).fetchSemanticsNodes().isEmpty())
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithContentDescription("Отправить").performClick()
    }

    @Test fun operatorAndClientChats_loadSendReplyRead() {
        login(); start(); connected()
        click("Настройки")
        click("Чат с оператором")
        waitText("Добрый день! Не забудьте открыть смену.")
        send("Выхожу на смену")
        waitText("Отправлено")
        assertEquals("Выхожу на смену", Backend.messages.last()["text"]!!.jsonPrimitive.content)
        // A blank message is not sent: the server's refusal would show within moments.
        send("  ")
        // Passes only if waitUntil times out: the server's refusal text never appears, so no blank
        // message was sent.
        assertTrue(runCatching { rule.waitUntil(2_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText("Введите текст сообщения").fetchSemanticsNodes().isNotEmpty() } }.isFailure)
        Backend.operatorWrites("Отлично, удачи!")
        waitText("Отлично, удачи!")
        // The operator's reply comes with a read mark on the courier's message.
        waitText("Прочитано")
        rule.onNodeWithContentDescription("Назад").performClick()
        click("Заказы")
        click("ул. Баумана, 44")
        click("Написать")
        waitText("Позвоните, пожалуйста, за 10 минут.")
        send("Буду через 10 минут")
        waitFor { Backend.messages.last()["text"]!!.jsonPrimitive.content == "Буду через 10 минут" }
        // A message from the order's client chat is sent with that order's id.
        assertEquals("101", Backend.messages.last()["order_id"]!!.jsonPrimitive.content)
    }

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(CourierMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    @Test fun pushesInBackground_giveNotificationsWithRoutes() {
        Robolectric.buildService(CourierMessagingService::class.java).create().get().onNewToken("fcm-before-login")
        login(); start()
        // CREATED stops the activity, so pushes arrive as in background and become system
        // notifications.
        scenario!!.moveToState(Lifecycle.State.CREATED) // the courier leaves the app: background
        Robolectric.buildService(CourierMessagingService::class.java).create().get().onNewToken("fcm-after-login")
        push("type" to "chat_message", "chat_type" to "client", "order_id" to "101", "title" to "Мария Ильина", "body" to "Я у подъезда")
        assertEquals("chat/client/101", route(shown("Мария Ильина")))
        repeat(2) { push("type" to "news", "id" to "n-5", "title" to "Акция", "body" to "Бонус за вечерние заказы") }
        // Two news pushes with the same id give one journal entry.
        assertEquals(1, journal("Акция").size)
        assertEquals("notifications", route(shown("Акция")))
        push("type" to "order_assigned", "order_id" to "103")
        assertEquals("103", journal("Вам назначен заказ").single().orderId)
        assertEquals("notifications", route(shown("Вам назначен заказ")))
        push("type" to "published_group", "group_id" to "22", "orders_count" to "2")
        val group = shown("Новый заказ")
        // The group notification has no route extra.
        assertNull(route(group))
        push("type" to "new_order", "order_id" to "205", "pickup_address" to "ул. Баумана, 1", "cost" to "350")
        // A new-order push gets a full-screen intent.
        assertNotNull(shown("Новый заказ №205")!!.fullScreenIntent)
        // The server ends up with the token issued after login, not the one from before.
        waitFor { Backend.courier()["push_token"]?.jsonPrimitive?.content == "fcm-after-login" }
        // Tapping the group's notification opens the app on its main screen.
        start(shadowOf(group!!.contentIntent).savedIntent)
    }

    @Test fun realtimeEvents_changeAppState() {
        login(); start(); connected()
        click("Настройки")
        rule.onNode(isToggleable()).performClick()
        // The toggle is the online switch; the change must reach App.auth's courier.
        waitFor { App.auth.courier.value?.status == "online" }
        Backend.setBalance(2500.0)
        waitFor { App.auth.balanceInfo.value?.balance == 2500.0 }
        Backend.assignOrder(202, courierId = 8) // another courier takes it: pool_updated, before the steps whose pool reloads could still run
        waitFor { App.orders.publishedOrders.value.none { it.id == 202 } }
        Backend.assignOrder(201)
        waitFor { App.orders.orders.value.any { it.id == 201 } && journal("Вам назначен заказ").isNotEmpty() }
        Backend.unassignOrder(201)
        waitFor { App.orders.orders.value.none { it.id == 201 } && App.orders.publishedOrders.value.any { it.id == 201 } }
        Backend.removeOrder(201)
        waitFor { App.orders.publishedOrders.value.none { it.id == 201 } }
        val gid = Backend.publishGroup("""{"pickup_address": "ул. Баумана, 3", "cost": 200}""", """{"pickup_address": "ул. Баумана, 5", "cost": 250}""")
        // A published group shows as the incoming offer until the group is dissolved.
        waitFor { App.notifications.incoming.value?.groupId == gid }
        Backend.dissolveGroup(gid)
        waitFor { App.notifications.incoming.value == null }
        Backend.sendNews("Акция", "Бонус")
        waitFor { journal("Акция").isNotEmpty() }
        runBlocking { App.chat.send("operator", "На месте") }
        Backend.operatorWrites("Принято")
        // Both the operator's reply and the read mark on the courier's own message must arrive.
        waitFor { App.chat.messages.value["operator"].orEmpty().let { m -> m.any { it.text == "Принято" } && m.single { it.text == "На месте" }.isRead } }
        assertEquals(1, App.chat.unread.value.operator)
        // A new token opens a new socket while the old one is live: the old one's failure leaves the new one alone.
        login(); App.ws.connect(ApiService.token!!)
        val live = socket()
        connected(); Thread.sleep(300)
        // Advances the main looper 6 s without a real wait, past the reconnect delay, so any
        // reconnect left pending would have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) // past the 5-s reconnect delay
        // The same socket object is still current and connected.
        assertSame(live, socket())
        assertTrue(App.ws.isConnected.value)
    }
}
