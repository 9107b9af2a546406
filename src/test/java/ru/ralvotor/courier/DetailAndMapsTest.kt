/*
 * Robolectric UI tests that launch MainActivity against the stub backend and drive it through
 * Compose semantics. start can rewrite the stub's data file, clears the last location, logs in and
 * waits for the orders list. Tests then change backend orders under the Backend lock, move the
 * courier's location and check screens, intents, App stores and osmdroid map views. The helpers
 * poll for up to 15 s while idling the paused main looper. maps, tileColour and routeOnMap read
 * the last MapView in the window's view tree, and newJob finds the one coroutine an action adds to
 * App.scope.
 */
package ru.ralvotor.courier

import android.app.Application
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.osmdroid.tileprovider.modules.OfflineTileProvider
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.ralvotor.courier.stubs.Backend
import ru.ralvotor.courier.stubs.MapFiles
import ru.ralvotor.courier.stubs.s
import ru.ralvotor.courier.stubs.upd

/** Order detail, status steps, group screen, maps tab, navigation, offline maps, through MainActivity against stubs/. */
@Config(qualifiers = "w411dp-h2200dp")
class DetailAndMapsTest : StubBackendTest() {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule only reads and
     * drives its semantics tree.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Idling the main looper on every poll lets posted work and state updates run between checks.
     * Without it, the condition could never become true.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun waitText(t: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Text matches by substring, and the first matching node is clicked. An earlier node that
     * contains the same text wins.
     */
    private fun click(t: String) { waitText(t); rule.onAllNodesWithText(t, substring = true).onFirst().performClick() }
    private fun clickDesc(d: String) { rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }; rule.onAllNodesWithContentDescription(d).onFirst().performClick() }
    /** Logs in and opens the app; [edits] change the data file's text first. */
    private fun start(vararg edits: Pair<String, String>) {
        // Each edit is a plain text replacement over every occurrence, applied in order. An edit
        // whose text is missing changes nothing and raises no error. The rewritten data lives in a
        // temp file the stub backend restarts from.
        if (edits.isNotEmpty()) Backend.start(File.createTempFile("backend", ".json").apply {
            writeText(edits.fold(Backend.DATA.readText()) { t, (a, b) -> t.replace(a, b) })
        })
        // LocationState is shared by every test in the JVM, so a position left by an earlier test
        // would otherwise leak in.
        LocationState.lastLocation.value = null
        login(); scenario = ActivityScenario.launch(MainActivity::class.java); waitText("Текущие")
    }
    /**
     * This edit only matches when the data file spells the id and status exactly this way, with
     * the same spacing.
     */
    private fun picked(id: Int) = "\"id\": $id, \"status\": \"accepted\"" to "\"id\": $id, \"status\": \"picked_up\""
    private fun status(id: Int) = backendOrder(id).s("status")
    private fun descCount(d: String) = rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().size
    private fun at(lat: Double, lon: Double) { LocationState.lastLocation.value = Location("gps").apply { latitude = lat; longitude = lon } }
    /**
     * Taken under the Backend lock like the other stub accesses. getValue throws if the stub has
     * no such order.
     */
    private fun backendOrder(id: Int) = synchronized(Backend) { Backend.orders.getValue(id) }
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** The MapViews on the screen now. */
    private fun maps(): List<MapView> {
        val found = ArrayList<MapView>()
        // Depth-first walk collecting every MapView, nested ones included. walk is called on the
        // main thread via onActivity.
        fun walk(v: View) { if (v is MapView) found += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        scenario.onActivity { walk(it.window.decorView) }
        return found
    }
    /** The jobs running in App.scope now. */
    private fun scopeJobs() = App.scope.coroutineContext.job.children.toSet()
    /** The App.scope job that [action] starts (a download). */
    private fun newJob(action: () -> Unit): Job {
        val before = scopeJobs()
        action()
        return (scopeJobs() - before).single()
    }
    /**
     * Colour of pixel (8, 8) of one tile in the last map's current tile provider. The result is
     * null while the tile is not loaded or is not a bitmap.
     */
    private fun tileColour(z: Int, x: Int, y: Int) =
        (maps().lastOrNull()?.tileProvider?.getMapTile(MapTileIndex.getTileIndex(z, x, y)) as? BitmapDrawable)?.bitmap?.getPixel(8, 8)
    /**
     * Points of the first polyline on the last map, as latitude-longitude pairs, or null when
     * there is no map or route yet.
     */
    private fun routeOnMap() = maps().lastOrNull()?.overlays?.filterIsInstance<Polyline>()?.firstOrNull()?.actualPoints?.map { it.latitude to it.longitude }

    @Test fun orderDetail_routeFromServerThenCache_dialAndChat() {
        start()
        // The server's route now ends elsewhere than the app's straight line would.
        synchronized(Backend) { backendOrder(101).upd("delivery_lon", 49.2) }
        click("ул. Баумана, 44")
        waitText("Скрыто до прибытия"); waitText("250"); waitText("Домофон 12")
        // The last route point carries the server's changed longitude, so the line came from the
        // server's route.
        waitFor { routeOnMap()?.last() == 55.7918 to 49.2 }
        click("Написать")
        waitText("Позвоните, пожалуйста, за 10 минут.")
        back(); waitText("Адреса"); back(); waitText("Текущие")
        // With the backend down, the same route below can only come from the app's cache.
        Backend.stop()
        click("ул. Баумана, 44")
        waitFor { routeOnMap()?.last() == 55.7918 to 49.2 }
        click("Вызов клиента")
        // Robolectric records started activities, so the dial intent can be read without any
        // dialer running.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+79170000101", dial.dataString)
    }

    @Test fun statusSteps_withDistanceChecks_pointPassed_refusedStep() {
        start(picked(107))
        // A position away from the pickup: the step is held back with a hint until the courier
        // moves close.
        at(55.75, 49.0)
        click("ул. Баумана, 44")
        waitText("Подойдите к точке забора")
        at(55.7906, 49.1146)
        click("На месте (забрать)")
        waitFor { status(101) == "arrived" }
        waitText("ул. Пушкина, 12")
        click("Забрал груз")
        waitFor { status(101) == "picked_up" }
        waitText("Подойдите к точке доставки")
        at(55.7918, 49.1305)
        click("Доставлено")
        waitFor { status(101) == "delivered" }
        back(); click("ул. Амирхана, 10")
        waitText("Промежуточная точка 1 из 2: ул. Татарстан, 20")
        at(55.7795, 49.116)
        click("На месте (точка 2)")
        waitText("Точка 2 пройдена"); waitText("Промежуточная точка 2 из 2: ул. Тукая, 125")
        // The second point is stored as 1, so visited holds zero-based point indices.
        assertEquals(setOf(1), App.pointProgress.visited(107))
        // Pickup, delivery and both points each tint an icon of their own, so no marker takes another's colour.
        waitFor { maps().last().overlays.filterIsInstance<Marker>().any { it.title == "Точка 2 ✓" } }
        // The courier's own marker is left out. Four distinct icons for four markers means no two
        // share a drawable.
        assertEquals(4, maps().last().overlays.filterIsInstance<Marker>().filter { it.title != "Вы" }.map { it.icon }.toSet().size)
        // The operator has closed order 103 meanwhile: the server refuses the step.
        synchronized(Backend) { backendOrder(103).upd("status", "delivered") }
        back(); click("ул. Чистопольская, 64")
        at(55.7842, 49.1255)
        click("На месте (забрать)")
        waitText("Ошибка: Нельзя перевести заказ из статуса «Доставлен» в «На месте»")
    }

    @Test fun outForDelivery_marksOneOrderOfGroupNotTheOther() {
        start(picked(108), picked(109))
        click("Группа #12"); click("ул. Серова, 51")
        click("Отметить на экране")
        waitText("Клиент видит вас на карте")
        back(); click("ул. Ямашева, 97")
        click("Отметить на экране")
        waitText("Клиент видит вас на карте")
        // After both marks, only order 109 is out for delivery in the app's store, and the next
        // lines show the server agrees for 108.
        waitFor { App.orders.orders.value.single { it.id == 108 }.outForDelivery.not() && App.orders.orders.value.single { it.id == 109 }.outForDelivery }
        back(); click("ул. Серова, 51")
        waitText("Отметить на экране")
        assertEquals("false", backendOrder(108).s("out_for_delivery"))
    }

    @Test fun groupScreen_routeFromServerAndOrders() {
        start()
        click("Группа #12")
        waitText("Маршрут: 5.8 км · ~13 мин")
        waitText("ул. Серова, 51"); waitText("ул. Ямашева, 97")
    }

    @Test fun navigationScreen_targetAndExternalNavigators() {
        start()
        click("ул. Баумана, 44")
        click("Маршрут по дорогам")
        waitText("Забрать: ул. Баумана, 44"); waitText("маршрут: сервер")
        // The offline source is offered but marked as not downloaded.
        clickDesc("Источник карт"); waitText("Оффлайн (файл не скачан)")
        click("Сервер")
        waitFor { tileColour(0, 0, 0) == 0xFFEAE6DA.toInt() } // the server's Kazan tile
        // Each external navigator must get a VIEW intent whose URI carries the pickup's
        // coordinates. The last one puts longitude first.
        for ((item, uri) in listOf("Яндекс Карты" to "rtext=55.7906,49.1146", "Яндекс Навигатор" to "lat_to=55.7906&lon_to=49.1146",
                "Google Maps" to "q=55.7906,49.1146", "2ГИС" to "to/49.1146,55.7906")) {
            clickDesc("Открыть в навигаторе"); click(item)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertTrue(intent.dataString, intent.dataString!!.contains(uri))
        }
    }

    @Test fun mapsTab_onlineTilesCitiesDownloadOfflineDelete() {
        start()
        click("Карта")
        // Online: the MAPNIK tiles come from the replacement's plain tile.
        waitFor { tileColour(0, 0, 0) == 0xFFE0E0E0.toInt() }
        // The tick marks Kazan as a map already on the device in the stub data.
        clickDesc("Ещё"); waitText("Доступные карты"); waitText("✓ Казань")
        click("Самара")
        clickDesc("Ещё"); click("Скачать карту Самара")
        val samara = MapFiles.city("samara")!!
        // The download is complete when the local file is as long as the stub's mbtiles bytes for
        // Samara.
        waitFor { OfflineMaps.localFile("samara.mbtiles")?.length() == MapFiles.mbtiles(samara).size.toLong() }
        // The only toggleable node on this screen switches the map to the offline file's tiles.
        rule.onNode(isToggleable()).performClick()
        val (z, x, y) = MapFiles.tiles(samara).first()
        waitFor { tileColour(z, x, y) == 0xFFDDE8E0.toInt() }
        clickDesc("Ещё"); click("Удалить карту Самара")
        // Deleting both removes the file and takes the map off the offline tile provider.
        waitFor { OfflineMaps.localFile("samara.mbtiles") == null && maps().last().tileProvider !is OfflineTileProvider }
        clickDesc("Информация о маршруте"); waitText("Тайлов"); waitText("Управление офлайн-картами")
    }

    @Test fun offlineManager_downloadPauseResumeCancelDelete() {
        start()
        click("Карта"); clickDesc("Ещё"); click("Все карты / скачать другие")
        waitText("Самара")
        // The first download button belongs to Kazan, the city checked below. Starting it must
        // also start the foreground service.
        var job = newJob { clickDesc("Скачать") }
        assertEquals(DownloadForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        waitFor { (DownloadManager.downloads.value["kazan.mbtiles"]?.progress ?: 0f) > 0f }
        // Pausing ends the job but keeps the partial file, which the next assertion checks is
        // shorter than the full map.
        clickDesc("Пауза"); waitFor { !job.isActive }; waitText("Пауза: ")
        val kazan = MapFiles.mbtiles(MapFiles.city("kazan")!!)
        assertTrue(OfflineMaps.localFile("kazan.mbtiles")!!.length() < kazan.size)
        job = newJob { clickDesc("Продолжить") }
        // Finished means the job is done and Kazan shows a delete button and no cancel button.
        waitFor { !job.isActive && descCount("Удалить") == 1 && descCount("Отменить") == 0 }
        assertTrue(OfflineMaps.localFile("kazan.mbtiles")!!.readBytes().contentEquals(kazan))
        // Cancelled while downloading: back to «Скачать» for good, no error.
        job = newJob { clickDesc("Скачать") }
        waitFor { (DownloadManager.downloads.value["samara.mbtiles"]?.progress ?: 0f) > 0f }
        clickDesc("Отменить"); waitFor { job.isCompleted }
        rule.waitUntil(15_000) { descCount("Скачать") == 1 }
        assertEquals(0, rule.onAllNodesWithText("Ошибка", substring = true).fetchSemanticsNodes().size)
        assertEquals(null, OfflineMaps.localFile("samara.mbtiles"))
        // Cancelled and started again while the old job still waits on a read: the old job stops there
        // and leaves the new one as the file's job (a further start adds none).
        synchronized(Backend) { Backend.settings = JsonObject(Backend.settings + ("download_bytes_per_sec" to JsonPrimitive(8192))) }
        job = newJob { clickDesc("Скачать") }
        waitFor { (DownloadManager.downloads.value["samara.mbtiles"]?.progress ?: 0f) > 0f }
        DownloadManager.cancel("samara.mbtiles")
        // A new start comes before the cancelled job has finished; exactly one new job must
        // appear.
        val again = newJob { DownloadManager.start("samara.mbtiles", "samara") }
        waitFor { job.isCompleted }
        val running = scopeJobs()
        // A start while that job runs must add no second job.
        DownloadManager.start("samara.mbtiles", "samara")
        assertEquals(running, scopeJobs())
        clickDesc("Отменить"); waitFor { again.isCompleted }
        rule.waitUntil(15_000) { descCount("Скачать") == 1 }
        clickDesc("Удалить")
        // With Kazan deleted, both cities show a download button again.
        rule.waitUntil(15_000) { descCount("Скачать") == 2 }
        assertEquals(null, OfflineMaps.localFile("kazan.mbtiles"))
    }
}
