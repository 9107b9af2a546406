/*
 * Calls ApiService and App.auth directly after login(), with no screen involved, and checks the
 * results against Backend's state or the data it was loaded from. It covers earnings, the top-up
 * cycle, push-token registration, password login, and how server errors turn into ApiException
 * codes and messages.
 */
package ru.ralvotor.courier

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ralvotor.courier.stubs.Backend

/** The public calls no screen uses, and the server's error texts as the app shows them. */
class PublicCallsTest : StubBackendTest() {
    @Test fun earnings_followDeliveredOrders() {
        login()
        // Order 102 becomes delivered now, so it is the only one counted for today.
        runBlocking { App.orders.updateStatus(102, "delivered") }
        val stats = runBlocking { ApiService.getEarnings() }
        assertEquals(3, stats.totalOrders)
        assertEquals(1, stats.todayOrders)
        assertEquals(1260.0, stats.totalEarned, 0.001)
        val items = runBlocking { ApiService.getEarningsDetail() }
        // Three delivered orders, with 102, just delivered, listed first.
        assertEquals(listOf(102, 105, 104), items.map { it.orderId })
        assertEquals(357.0, items[0].net, 0.001)
    }

    @Test fun topup_staysPending_untilPaid_thenBalanceReloads() {
        login()
        // Creating a top-up leaves it in pendingTopup until checkTopup sees it paid.
        val payment = runBlocking { App.auth.createTopup(500.0, "sbp") }
        assertEquals("pending", runBlocking { App.auth.checkTopup() }!!.status)
        assertEquals(payment.paymentId, App.auth.pendingTopup.value!!.paymentId)
        Backend.payTopup(payment.paymentId)
        assertEquals("succeeded", runBlocking { App.auth.checkTopup() }!!.status)
        assertNull(App.auth.pendingTopup.value)
        // 1500 from the data file plus the 500 just paid.
        assertEquals(2000.0, App.auth.balanceInfo.value!!.balance, 0.001)
    }

    @Test fun pushToken_isRegistered() {
        login()
        runBlocking { ApiService.registerPushToken("fcm-token-1", "android_fcm") }
        // The token is read from the courier's record on the server.
        assertEquals("fcm-token-1", Backend.courier()["push_token"]!!.jsonPrimitive.content)
    }

    @Test fun loginWithPassword_wrongThenRight() {
        runBlocking { App.auth.loginWithPassword(PHONE, "wrong-pass") }
        assertFalse(App.auth.isAuthenticated.value)
        // After a wrong password the server's error text must land in App.auth.error.
        assertEquals("Неверный номер телефона или пароль", App.auth.error.value)
        runBlocking { App.auth.loginWithPassword(PHONE, PASSWORD) }
        assertTrue(App.auth.isAuthenticated.value)
        assertEquals(Backend.courierId, App.auth.courier.value!!.id)
        // A successful login leaves the same access token in ApiService and in App.tokens.
        assertEquals(ApiService.token, App.tokens.accessToken())
    }

    @Test fun friendlyError_showsTheServersText() {
        login()
        // Returns the failure of the call as an ApiException; a call that succeeds gives null, and
        // the cast to a non-null type then throws, failing the test.
        fun fails(call: suspend () -> Unit) = runCatching { runBlocking { call() } }.exceptionOrNull() as ApiException
        // Order 101 is accepted and cannot jump straight to delivered: the server answers 409 with
        // its own text.
        val conflict = fails { ApiService.updateOrderStatus(101, "delivered") }
        assertEquals(409, conflict.code)
        assertEquals("Нельзя перевести заказ из статуса «Принят» в «Доставлен»", conflict.message)
        // A negative amount is refused with the server's validation text as the message.
        assertEquals("Сумма пополнения должна быть больше нуля", fails { ApiService.createTopup(-1.0, "sbp") }.message)
        assertEquals("Заказ не найден", fails { ApiService.getRouteGeometry(9999) }.message)
    }
}
