/*
 * Runs MainActivity from launch through each login path against Backend: stored token, password,
 * registration of a new phone with an SMS code, SMS-code login, call check and form errors. The
 * SMS and call tests reload Backend from a copy of the data file with password login turned off.
 * Codes and call checks are completed through what the app exposes (debugCode, callCheck) or
 * through Backend.confirmCall.
 */
package ru.ralvotor.courier

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.ralvotor.courier.stubs.Backend

/** The start and the login screen, through MainActivity against the backend replacement. */
class StartAndLoginTest : StubBackendTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Unlike the other test classes, this wait does not drain the main looper itself.
     */
    private fun waitText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Replaces the field's whole text, so submitting again does not append to the previous entry.
     */
    private fun type(field: String, value: String) = rule.onNodeWithText(field).performTextReplacement(value)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Phone + password form; the SMS method chosen when [sms]. */
    private fun submitPassword(phone: String, password: String, sms: Boolean = false) {
        // Waits for the password form before typing.
        waitText("Пароль")
        type("Телефон", phone)
        type("Пароль", password)
        if (sms) click("Код по SMS")
        click("Войти")
    }

    /**
     * Reaching orders means the "Текущие" tab, an authenticated app, and a known order address on
     * screen.
     */
    private fun assertInOrders() {
        waitText("Текущие")
        assertTrue(App.auth.isAuthenticated.value)
        waitText("ул. Баумана, 44")
    }

    /** The data file with password login switched off: SMS-code and call login only. */
    private fun startCodeOnlyBackend() {
        // The replace needs the exact text "\"password_login\": true"; written any other way in
        // the data file, the flag stays on.
        val data = File.createTempFile("backend", ".json")
        data.writeText(Backend.DATA.readText().replace("\"password_login\": true", "\"password_login\": false"))
        // Reloads Backend's state from the copy, replacing the one @Before loaded.
        Backend.start(data)
    }

    @Test fun start_withoutToken_showsLogin() {
        start()
        waitText("Вход для курьера")
        waitText("Телефон")
    }

    @Test fun start_withStoredValidToken_opensOrders() {
        login()
        // The in-memory token and flag are cleared, so only the stored tokens can bring the app to
        // the orders screen.
        ApiService.token = null
        App.auth.isAuthenticated.value = false
        start()
        assertInOrders()
        assertEquals(PHONE, App.auth.courier.value?.phone)
    }

    @Test fun passwordLogin_ofDataFileCourier() {
        start()
        submitPassword(PHONE, PASSWORD)
        assertInOrders()
    }

    @Test fun registration_ofNewPhone_throughNameStepAndSmsCode() {
        start()
        // A phone unknown to the data file leads to the name step before the SMS code.
        submitPassword("79005550011", "secret77", sms = true)
        waitText("Новый курьер: как вас зовут?")
        type("Фамилия", "Петров")
        type("Имя", "Пётр")
        click("Продолжить")
        waitText("Код из SMS")
        // debugCode exposes the code the server issued, as no real SMS is sent.
        type("Код из SMS", App.auth.debugCode.value!!)
        click("Подтвердить")
        waitText("Текущие")
        assertEquals("Петров", App.auth.courier.value?.lastName)
    }

    @Test fun smsCodeLogin() {
        startCodeOnlyBackend()
        start()
        waitText("Получить код по SMS")
        type("Телефон", PHONE)
        click("Получить код по SMS")
        waitText("Код из SMS")
        type("Код из SMS", App.auth.debugCode.value!!)
        click("Подтвердить")
        assertInOrders()
    }

    @Test fun callCheckLogin() {
        startCodeOnlyBackend()
        start()
        waitText("Войти по звонку")
        type("Телефон", PHONE)
        click("Войти по звонку")
        waitText("Ждём звонок…")
        // Confirms the call the way the phone call itself would; the app is expected to notice and
        // log in.
        Backend.confirmCall(App.auth.callCheck.value!!.checkId)
        assertInOrders()
    }

    @Test fun loginErrors_wrongPasswordShortPasswordIncompletePhone() {
        start()
        submitPassword(PHONE, "wrong-pass")
        waitText("Неверный пароль")
        submitPassword(PHONE, "123")
        waitText("Пароль минимум 6 символов")
        // Only 7 digits: the form rejects an incomplete phone.
        submitPassword("7900123", PASSWORD)
        waitText("Введите номер полностью: +7 (9XX) XXX-XX-XX")
        assertTrue(!App.auth.isAuthenticated.value)
    }
}
