/*
 * Exercises MainActivity's orders screens under Robolectric: the current and history lists, the
 * pool of published orders and groups, and the incoming-offer overlay. Server state lives in
 * Backend, which the tests read and change directly between UI steps. Every test begins with
 * start(), which logs in, optionally goes online, launches the activity and waits for the
 * "Текущие" tab. All waits pass through waitFor, which drains the main looper on each poll.
 * passSeconds moves both the looper and the Compose clock, so countdowns can be checked second by
 * second.
 */
package ru.ralvotor.courier

import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import ru.ralvotor.courier.stubs.Backend
import ru.ralvotor.courier.stubs.i
import ru.ralvotor.courier.stubs.s
import ru.ralvotor.courier.stubs.upd

/** The orders tab, published orders and groups, the incoming-order overlay, against the backend replacement. */
@Config(qualifiers = "w411dp-h2200dp")
class OrdersTabTest : StubBackendTest() {
    /**
     * An empty rule launches nothing itself; start() launches MainActivity through
     * ActivityScenario and the rule finds its Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * With online = true the status is set through the app's own auth call before the activity
     * exists, so the first screen already sees an online courier.
     */
    private fun start(online: Boolean = false) {
        login()
        if (online) runBlocking { App.auth.updateStatus("online") }
        ActivityScenario.launch(MainActivity::class.java)
        waitText("Текущие")
    }

    /**
     * Robolectric's main looper runs queued work only when idled, so each poll drains it first;
     * otherwise results posted to the main thread would never reach the UI. The 15 s cap makes a
     * wait fail rather than hang.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /**
     * With shown = false it waits until no node carries the text, which is how a disappearance is
     * checked.
     */
    private fun waitText(text: String, shown: Boolean = true) =
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    /**
     * onNodeWithText fails at once when the node is absent, so the wait comes first; it still
     * needs exactly one match.
     */
    private fun click(text: String) {
        waitText(text)
        rule.onNodeWithText(text).performClick()
    }

    /** The order on the server: its courier and status. */
    private fun server(id: Int) = synchronized(Backend) { Backend.orders.getValue(id).let { it.i("courier_id") to it.s("status") } }

    /**
     * The pair server() gives for an order taken by the logged-in courier (the data file's first
     * courier).
     */
    private val mine = Backend.courierId to "accepted"

    /**
     * Reads under Backend's monitor like server(); orEmpty covers a courier with no declines yet.
     */
    private fun declined(id: Int) = synchronized(Backend) { Backend.declined[Backend.courierId].orEmpty().contains(id) }

    /** Accepted on the server, and the app has opened the order's screen. */
    private fun acceptedAndOpened(id: Int) {
        // The acceptance is checked on the server first, independently of what the UI shows.
        waitFor { server(id) == mine }
        // Opening the order counts as finished only when a back button is shown and
        // PendingNavigation.target is null again.
        waitFor { rule.onAllNodesWithContentDescription("Назад").fetchSemanticsNodes().isNotEmpty() && PendingNavigation.target.value == null }
        rule.onNodeWithText("Заказ #$id").assertExists()
    }

    /** Drags the swipe button's thumb from one edge label to the other: right accepts, left declines. */
    private fun swipe(accept: Boolean) {
        // For an accept the drag runs from the "Отказ" (decline) label's centre to the "Принять"
        // (accept) label's centre; reversed for a decline.
        val (from, to) = listOf("Отказ", "Принять").let { if (accept) it else it.reversed() }
            .map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.center }
        // The drag starts at the starting label's own centre and moves by the vector between the
        // two centres: labels centred at x=60 and x=360 give a 300 px drag right, or 300 px left
        // for a decline, over 400 ms.
        rule.onNodeWithText(if (accept) "Отказ" else "Принять").performTouchInput { swipe(center, center + (to - from), 400) }
    }

    /** The order sound now held by SoundPlayer. */
    private fun player() = SoundPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(SoundPlayer) as MediaPlayer?

    private fun passSeconds(s: Long) {
        // Tasks posted with a delay on the main looper fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
        // Delays run by Compose effects use the test's main clock, which idling the looper does
        // not move.
        rule.mainClock.advanceTimeBy(s * 1000)
    }

    /**
     * Orders 301 and 302 form group 30 with priorities 2 and 1, so the group card sums to 110 +
     * 150 = 260 ₽ and 302 must be listed first.
     */
    @Test fun currentOrders_groupFilterRefreshHistory() {
        // Fields both group members share: courier, status, joint type, group 30 and pickup
        // address.
        val part = """"courier_id": 7, "status": "accepted", "type": "joint", "group_id": 30, "pickup_address": "ул. Левая, 1""""
        Backend.addOrder("""{"id": 301, "group_priority": 2, "cost": 110, $part}""")
        Backend.addOrder("""{"id": 302, "group_priority": 1, "cost": 150, $part}""")
        start()
        waitText("Группа #30")
        waitText("260 ₽")
        // Measured in the unmerged tree, where each "#id" text keeps its own bounds instead of its
        // card's.
        val top = { id: Int -> rule.onNodeWithText("#$id", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top }
        // A smaller top is higher on screen, so the priority-1 order sits above the priority-2
        // one.
        assertTrue(top(302) < top(301))
        waitText("Заказ #101")
        // Order 104 is expected only under "История" (history), checked at the end.
        assertEquals(0, rule.onAllNodesWithText("Заказ #104").fetchSemanticsNodes().size)

        waitFor { !App.orders.isLoading.value } // a pull while a load runs is ignored
        // The status changes on the server without any push, so only a reload can show "На месте"
        // (arrived).
        synchronized(Backend) { Backend.orders.getValue(103).upd("status", "arrived") }
        // A 1200 px downward drag from the card is the pull-to-refresh gesture.
        rule.onNodeWithText("Заказ #101").performTouchInput { swipe(center, center + Offset(0f, 1200f), 400) }
        waitText("На месте")

        rule.onNodeWithContentDescription("Фильтр").performClick()
        // The popup ancestor picks the filter menu's "На месте" item rather than the order card
        // showing the same word.
        rule.onNode(hasText("На месте") and hasAnyAncestor(isPopup())).performClick()
        // Filtering by "На месте" hides 101 and keeps 103, whose status was just changed.
        waitText("Заказ #101", shown = false)
        waitText("Заказ #103")

        click("История")
        waitText("Заказ #104")
        waitText("Заказ #105")
        waitText("Заказ #103", shown = false)
    }

    @Test fun publishedOrders_offlineDeclineTopupAccept() {
        // A balance of 120 is expected to be below the minimum, so the "Недостаточно средств"
        // (insufficient funds) banner shows.
        Backend.setBalance(120.0)
        start()
        click("Доступные")
        waitText("Вы офлайн")
        waitText("Недостаточно средств")
        // The socket is up before publishing, so the later absence of an offer comes from the
        // offline status: Backend sends new_order only to online couriers.
        waitFor { App.ws.isConnected.value }
        // publishOrder takes the next id above every stored one (nextId).
        Backend.publishOrder("""{"pickup_address": "ул. Тестовая, 5", "cost": 300}""")

        click("Настройки")
        // On the settings screen the online switch is the only toggleable node.
        rule.onNode(isToggleable()).performClick()
        waitText("Вы онлайн — получаете новые заказы")
        // Index 0, since the "Заказы" (orders) label can match more than one node.
        rule.onAllNodesWithText("Заказы")[0].performClick()
        click("Доступные")
        click("Заказ #202")
        waitText("Расстояние")
        swipe(accept = false)
        waitText("Заказ #202", shown = false)
        // The left swipe must have been recorded in Backend.declined for this courier.
        assertTrue(declined(202))

        // The banner's top-up, paid: the main balance reaches the minimum and the banner goes.
        click("Пополнить")
        // The app must have created a pending top-up before the provider side can pay it.
        waitFor { App.auth.pendingTopup.value != null }
        // payTopup credits the amount to the main balance and pushes balance_updated, which should
        // remove the banner.
        Backend.payTopup(App.auth.pendingTopup.value!!.paymentId)
        waitText("Недостаточно средств", shown = false)
        // The offer published while offline never came (it would have come before the balance).
        assertEquals(null, App.notifications.incoming.value)
        // The order still in the pool is taken normally now that the balance suffices.
        click("Заказ #201")
        waitText("Расстояние")
        swipe(accept = true)
        acceptedAndOpened(201)
    }

    @Test fun acceptWithTooLowBalance_showsRefusal_orderStaysInPool() {
        Backend.setBalance(120.0)
        start(online = true)
        click("Доступные")
        click("Заказ #201")
        waitText("Расстояние")
        // With 120 on the balance the server refuses the accept; the test expects a toast with its
        // text.
        swipe(accept = true)
        waitFor { ShadowToast.getTextOfLatestToast() == "Недостаточно средств на балансе. Пополните баланс, чтобы брать заказы" }
        waitText("Заказ #201")
        // Still no courier and still "created": the order stays in the pool.
        assertEquals(null to "created", server(201))
    }

    @Test fun publishedGroup_acceptedWhole() {
        start(online = true)
        click("Доступные")
        click("Группа #21")
        waitText("Заказов")
        swipe(accept = true)
        // Accepting group 21 must give both of its orders, 203 and 204, to this courier.
        waitFor { server(203) == mine && server(204) == mine }
        waitText("Группа #21", shown = false)
    }

    @Test fun incomingOverlay_acceptDeclineGroupAndExpiry() {
        // Every data source gets a 1000 ms duration and no preparation delay, so the offer sound
        // can be prepared and started in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        start(online = true)
        waitFor { App.ws.isConnected.value }
        val offer = """{"pickup_address": "ул. Тестовая, 5", "cost": 300}"""
        var id = Backend.publishOrder(offer)
        // The overlay counts down from 20 s.
        waitText("Заказ #$id · осталось 20 с")
        waitText("ул. Тестовая, 5")
        val sound = player()!!
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).state)
        // After 3 s on both clocks the counter must read 17.
        passSeconds(3)
        waitText("Заказ #$id · осталось 17 с")
        swipe(accept = false)
        waitFor { declined(id) }
        waitText("ул. Тестовая, 5", shown = false)

        // Publishing a group sends new_group to online couriers; its id is the next free group id.
        val gid = Backend.publishGroup("""{"pickup_address": "ул. Групповая, 1", "cost": 200}""", """{"pickup_address": "ул. Групповая, 1", "cost": 250}""")
        waitText("Группа заказов!")
        swipe(accept = true)
        // The new group's order ids, read from the server, to check that each one is accepted.
        val group = synchronized(Backend) { Backend.orders.values.filter { it.i("group_id") == gid }.map { it.i("id")!! } }
        waitFor { group.all { server(it) == mine } }
        waitText("Группа заказов!", shown = false)

        id = Backend.publishOrder(offer)
        waitText("Заказ #$id · осталось 20 с")
        val expiring = player()!!
        // The full 20 s ends the offer unanswered: the overlay closes on its own.
        passSeconds(20)
        waitText("ул. Тестовая, 5", shown = false)
        // END is the state a ShadowMediaPlayer enters on release(), so the expired offer's sound
        // must have been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(expiring).state)

        // A second offer takes the first one's place on the same swipe button: the swipe acts on the second.
        val first = Backend.publishOrder(offer)
        waitText("Заказ #$first · осталось 20 с")
        // A plain tap on the accept label must not accept anything.
        rule.onNodeWithText("Принять").performTouchInput { click() } // touched, not swiped
        id = Backend.publishOrder(offer)
        waitText("Заказ #$id · осталось 20 с")
        swipe(accept = true)
        acceptedAndOpened(id)
        // The first offer, replaced before the swipe, stays untouched in the pool.
        assertEquals(null to "created", server(first))
    }
}
