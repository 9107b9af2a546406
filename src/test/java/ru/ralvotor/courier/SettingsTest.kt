/*
 * Drives the settings screen of MainActivity and checks each change on the server, in AppSettings
 * or in Robolectric's shadows. It covers the online switch with the location service, the theme,
 * the font scale, the notification sound, the password change, logout, account deletion and the
 * app-update dialog. Helpers drain the main looper while waiting. Robolectric queues started and
 * stopped services, which are read and emptied with started() and stopped().
 */
package ru.ralvotor.courier

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import ru.ralvotor.courier.stubs.Backend
import ru.ralvotor.courier.stubs.d
import ru.ralvotor.courier.stubs.s

/** Location tracking, settings, logout and deletion, the update dialog. */
class SettingsTest : StubBackendTest() {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each use reads the current application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Drains the main looper on every poll so posted work reaches the UI; gives up after 15 s.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun waitText(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the first match, since a label such as "Выйти" (log out) can show both on the screen
     * and in its dialog.
     */
    private fun click(text: String) { waitText(text); rule.onAllNodesWithText(text).onFirst().performClick() }
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * The scrollable container is scrolled until the node is composed and in view, since a node
     * far down a lazy list may not exist yet.
     */
    private fun scrollClick(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }
    /**
     * Waits for the "Оформление" (appearance) section, so the settings screen has opened.
     */
    private fun openSettings() { login(); ActivityScenario.launch(MainActivity::class.java); click("Настройки"); waitText("Оформление") }
    private fun serverStatus() = Backend.courier().s("status")

    /**
     * The first toggleable node is the online switch; both the server record and the app's courier
     * must reach the new status.
     */
    private fun toggleOnline(to: String) {
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        until { serverStatus() == to && App.auth.courier.value?.status == to }
    }

    /**
     * Each call empties Robolectric's queue of started services, so a call made only for its side
     * effect clears older entries.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
    private fun stopped() = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()
    private val tracker = LocationForegroundService::class.java.name

    /**
     * With the location permission, going online starts LocationForegroundService and going
     * offline stops it; without the permission it never starts.
     */
    @Test fun onlineWithPermission_tracksLocation_offlineStops_noPermissionNoStart() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        openSettings()
        until { App.ws.isConnected.value }
        // Drops services started during launch, so only the toggle's start is checked.
        started()
        toggleOnline("online")
        assertTrue(tracker in started())
        // Robolectric records a startService without running the service, so the test builds and
        // starts an instance itself to receive locations.
        val service = Robolectric.buildService(LocationForegroundService::class.java, Intent(app, LocationForegroundService::class.java)).create().startCommand(0, 1)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Sends a GPS fix stamped with the current elapsed realtime, advances the main looper by
        // one update interval, then waits until the server stores that latitude.
        fun fix(lat: Double) {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 49.12; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.LOCATION_UPDATE_INTERVAL_MS))
            until { Backend.courier().d("current_lat") == lat }
        }
        fix(55.81) // over the socket
        App.ws.disconnect()
        fix(55.82) // by REST
        // Empties the stopped queue before going offline.
        stopped()
        toggleOnline("offline")
        assertTrue(tracker in stopped())
        service.destroy()
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        // With the permission denied, going online must start no tracker.
        toggleOnline("online")
        assertFalse(tracker in started())
    }

    // The default screen: a set size freezes a text field in a dialog (robolectric#8460).
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun onlineThemeFontScaleSoundPassword() {
        // The create listener keeps the last MediaPlayer made, which becomes the sound preview.
        var preview: MediaPlayer? = null
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> preview = player }
        openSettings()
        toggleOnline("online")

        // Height of a label's node, compared before and after the font change.
        val textHeight = { rule.onNodeWithText("Приём заказов").fetchSemanticsNode().size.height }
        val before = textHeight()
        // The font slider is found by its SetProgress action, having no text of its own.
        val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(slider)
        rule.onNode(slider).performTouchInput {
            // Drags from a third of its width to the left edge, toward the small end; the test
            // expects 85% afterwards.
            swipe(Offset(width / 3f, centerY), Offset(0f, centerY), 600)
        }
        waitText("Размер шрифта: 85%")
        // The value must also be stored in AppSettings, read here through a new instance.
        assertEquals(0.85f, AppSettings(app).fontScale.value, 0.01f)
        assertTrue(textHeight() < before)

        // Luminance of one pixel near the corner of a root screenshot; real pixels need the NATIVE
        // graphics mode set above.
        val background = { rule.onRoot().captureToImage().toPixelMap()[5, 5].luminance() }
        assertTrue(background() > 0.5f)
        click("Тёмная")
        assertTrue(background() < 0.2f)
        assertEquals("dark", AppSettings(app).themeMode.value)

        scrollClick("Звуки уведомлений")
        click("Фанфары")
        // Choosing a sound starts a preview of its resource at once.
        assertEquals(R.raw.sound_hero, shadowOf(preview!!).sourceResId)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview!!).state)
        // The settings row must then show the chosen sound's name.
        until { rule.onAllNodes(hasText("Звуки уведомлений") and hasText("Фанфары")).fetchSemanticsNodes().isNotEmpty() }
        Espresso.pressBack()

        scrollClick("Сменить пароль")
        // "123" is shorter than 6 characters and must be refused locally.
        rule.onNodeWithText("Новый пароль").performTextReplacement("123")
        click("Сохранить")
        waitText("Пароль должен быть не короче 6 символов")
        rule.onNodeWithText("Новый пароль").performTextReplacement("newpass9")
        click("Сохранить")
        waitText("Пароль изменён")
        // Logging in again with the new password proves the server stored it.
        App.auth.logout()
        runBlocking { App.auth.loginWithPassword(PHONE, "newpass9") }
        assertTrue(App.auth.isAuthenticated.value)
    }

    /**
     * A 2200dp-tall screen for this test.
     */
    @Config(qualifiers = "w411dp-h2200dp")
    @Test fun logout_and_accountDeletion() {
        openSettings()
        click("Выйти")
        clickInDialog("Выйти")
        waitText("Вход для курьера")
        // Logout must clear both stored tokens.
        assertNull(App.tokens.accessToken())
        assertNull(App.tokens.refreshToken())

        // Logging in again through the API while the activity runs brings it back to the main
        // screen.
        login()
        click("Настройки")
        click("Удалить аккаунт")
        clickInDialog("Удалить")
        waitText("Вход для курьера")
        // Deletion deactivates the account on the server; the record stays.
        assertEquals("false", Backend.courier().s("is_active"))
        waitText("Пароль")
        rule.onNodeWithText("Телефон").performTextReplacement(PHONE)
        rule.onNodeWithText("Пароль").performTextReplacement(PASSWORD)
        click("Войти")
        // A deactivated account cannot log in again with the same password.
        waitText("Аккаунт деактивирован")
        assertFalse(App.auth.isAuthenticated.value)
    }

    @Test fun updateDialog_noneOptionalRequired() {
        login()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("ул. Баумана, 44") // orders: requests sent after the version check's
        // With no newer version there is no update dialog.
        assertTrue(rule.onAllNodesWithText("Обновить").fetchSemanticsNodes().isEmpty())

        // An optional newer version; recreating the activity repeats the version check.
        Backend.setAppVersion("1.1.0", required = false)
        scenario.recreate()
        waitText("Доступно обновление")
        click("Позже")
        until { rule.onAllNodesWithText("Доступно обновление").fetchSemanticsNodes().isEmpty() }

        // A required update: no "Позже" (later) button and back must not close the dialog.
        Backend.setAppVersion("2.0.0", required = true)
        scenario.recreate()
        waitText("Требуется обновление")
        assertTrue(rule.onAllNodesWithText("Позже").fetchSemanticsNodes().isEmpty())
        Espresso.pressBack()
        waitText("Требуется обновление")
        click("Обновить")
        // "Обновить" (update) must open the app's store page.
        assertEquals(STORE_URL, shadowOf(app).nextStartedActivity.dataString)
    }

    private companion object {
        const val STORE_URL = "https://play.google.com/store/apps/details?id=ru.ralvotor.courier"
    }
}
