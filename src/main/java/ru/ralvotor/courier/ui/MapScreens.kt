/*
 * Compose screens built on osmdroid maps: a root maps tab, a per-order navigation screen and an
 * offline-map manager, plus the helpers that pick tile sources and draw order overlays. Each
 * screen keeps its state in remembered MutableStates and loads the city list from ApiService
 * inside a LaunchedEffect. The AndroidView update callback reads that state, builds a tile key and
 * calls applyTiles only when the key differs from the last one applied. It then repaints overlays
 * through drawOrder or drawGroupRoute, which clear every overlay first and add everything back.
 * mapRef is filled in onCreate, so code that moves the camera skips the move while it is still
 * null.
 */
package ru.ralvotor.courier.ui

import android.graphics.Color
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import org.osmdroid.tileprovider.modules.OfflineTileProvider
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import ru.ralvotor.courier.ApiService
import ru.ralvotor.courier.App
import ru.ralvotor.courier.DownloadManager
import ru.ralvotor.courier.GroupRoute
import ru.ralvotor.courier.LocationState
import ru.ralvotor.courier.MapCity
import ru.ralvotor.courier.OfflineMaps
import ru.ralvotor.courier.Order
import ru.ralvotor.courier.OrderPoint
import ru.ralvotor.courier.R
import ru.ralvotor.courier.RouteCache
import ru.ralvotor.courier.ServerTileSource

/**
 * Compose-обёртка над osmdroid [MapView]: [onCreate] вызывается один раз при создании карты,
 * [onUpdate] — при каждом обновлении.
 */
@Composable
fun OsmMap(
    modifier: Modifier = Modifier,
    onCreate: (MapView) -> Unit = {},
    onUpdate: (MapView) -> Unit = {},
) {
    // factory runs once when the view is created. update runs after that and again whenever state
    // it reads changes, so onUpdate must be cheap and safe to repeat.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            MapView(context).apply {
                setMultiTouchControls(true)
                setTileSource(TileSourceFactory.MAPNIK)
                // These defaults are set before onCreate runs, so onCreate can override them; both
                // screens in this file raise the zoom to 15.
                controller.setZoom(13.0)
                onCreate(this)
            }
        },
        update = onUpdate,
    )
}

/** Переключает тайлы: офлайн MBTiles / серверный городской тайл / дефолтный OSM. */
fun MapView.applyTiles(city: String?, offlineFile: File?) {
    // An offline file takes precedence, and city is ignored whenever a file is given.
    if (offlineFile != null) {
        // The provider reads tiles from the single archive passed in, and no tile source is set in
        // this branch.
        setTileProvider(OfflineTileProvider(SimpleRegisterReceiver(context), arrayOf(offlineFile)))
    } else {
        // A city gives server tiles for that city; with no city and no file the map falls back to
        // the default OSM tiles.
        val src = if (city != null) ServerTileSource(city) else
            TileSourceFactory.MAPNIK
        // A new provider is built on each call, so callers compare a tile key first and call this
        // only when the source actually changes.
        setTileProvider(org.osmdroid.tileprovider.MapTileProviderBasic(context, src))
        setTileSource(src)
    }
    invalidate()
}

/**
 * Replaces all overlays with one order's picture: a route line, the target or order markers, and
 * the courier on top, since later overlays are drawn over earlier ones.
 */
fun MapView.drawOrder(
    order: Order,
    route: List<GeoPoint>?,
    courier: GeoPoint?,
    hideDelivery: Boolean,
    visited: Set<Int>,
    bearing: Float? = null,
    /** [singleTarget] — единственный маркер цели вместо маркеров заказа.
     *  Иначе забор — зелёный маркер, доставка — красный, промежуточные — жёлтые (пройденные — серые). */
    singleTarget: GeoPoint? = null,
    singleTargetLabel: String = "",
    singleTargetColor: Int = Color.rgb(220, 38, 38),
) {
    // Every overlay is removed, including any added elsewhere, so each call must redraw the whole
    // picture.
    overlays.clear()
    // When route is null, a straight chain stands in: pickup, each intermediate point in list
    // order, then delivery. With two intermediate points that gives 4 points and 3 segments. An
    // empty, non-null route gets no fallback.
    val pts: List<GeoPoint> = route ?: buildList {
        add(GeoPoint(order.pickupLat, order.pickupLon))
        order.intermediatePoints.forEach { add(GeoPoint(it.lat, it.lon)) }
        add(GeoPoint(order.deliveryLat, order.deliveryLon))
    }
    // A polyline needs two points, so a one-point route draws no line, only markers.
    if (pts.size >= 2) {
        val line = Polyline(this).apply {
            setPoints(pts)
            outlinePaint.color = Color.argb(180, 37, 99, 235)
            outlinePaint.strokeWidth = 8f
        }
        overlays.add(line)
    }
    // A single target replaces every order marker, pickup included.
    if (singleTarget != null) {
        drawOrderMarker(this, singleTarget, singleTargetLabel, singleTargetColor)
    } else {
        drawOrderMarker(this, GeoPoint(order.pickupLat, order.pickupLon), "Забрать", Color.rgb(22, 163, 74))
        // This hides only the delivery marker; the fallback line still runs to the delivery
        // coordinates.
        if (!hideDelivery) {
            drawOrderMarker(this, GeoPoint(order.deliveryLat, order.deliveryLon), "Доставить", Color.rgb(220, 38, 38))
        }
        order.intermediatePoints.forEach { p ->
            val done = p.orderIndex in visited
            drawOrderMarker(this, GeoPoint(p.lat, p.lon), "Точка ${p.orderIndex + 1}" + if (done) " ✓" else "",
                if (done) 0xFF888888.toInt() else Color.rgb(245, 158, 11))
        }
    }
    if (courier != null) {
        // The arrow drawable is anchored at its centre so that rotating it by bearing turns it in
        // place.
        val arrow = ContextCompat.getDrawable(context, R.drawable.ic_courier_arrow)
        if (arrow != null) {
            overlays.add(Marker(this).apply {
                position = courier; title = "Вы"
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                icon = arrow
                if (bearing != null) rotation = bearing
                // With no info window, tapping the courier marker opens no popup.
                infoWindow = null
            })
        } else {
            // Without the arrow drawable the courier is a blue pin that ignores bearing.
            drawOrderMarker(this, courier, "Вы", Color.rgb(37, 99, 235))
        }
    }
    invalidate()
}

private fun drawOrderMarker(view: MapView, point: GeoPoint, title: String, tint: Int) {
    view.overlays.add(Marker(view).apply {
        position = point; this.title = title
        // A bottom anchor puts the pin's tip on the point rather than its centre.
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        // The default icon is one drawable shared by every marker of the map, so each marker tints
        // its own copy.
        icon = icon?.constantState?.newDrawable()?.mutate()
        // The tint goes on this marker's own copy, so other markers keep their colours.
        icon?.setTint(tint)
    })
}

/** Рисует общий маршрут группы и все точки забора/доставки. */
fun MapView.drawGroupRoute(route: GroupRoute) {
    // Clears all overlays like drawOrder, so it must not be mixed with drawOrder on the same view.
    overlays.clear()
    // Only entries with exactly two values become points (latitude then longitude). [[55.7, 37.6],
    // [55.8]] yields one point and therefore no line.
    val pts = route.routeCoords.mapNotNull { if (it.size == 2) GeoPoint(it[0], it[1]) else null }
    if (pts.size >= 2) {
        overlays.add(Polyline(this).apply {
            setPoints(pts)
            outlinePaint.color = Color.argb(190, 155, 89, 182)
            outlinePaint.strokeWidth = 9f
        })
    }
    // Collects marker positions only, not route coordinates, so the zoom fits the stops.
    val geo = ArrayList<GeoPoint>()
    route.points.forEachIndexed { i, p ->
        val isPickup = p.pointType == "pickup"
        val gp = GeoPoint(p.lat, p.lon); geo.add(gp)
        overlays.add(Marker(this).apply {
            position = gp
            // Numbering follows list position, 1-based, not any index stored in the point.
            title = "${i + 1}. " + if (isPickup) "Забор" else "Доставка"
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            // Its own copy of the shared default icon, as in drawOrderMarker.
            icon = icon?.constantState?.newDrawable()?.mutate()
            icon?.setTint(if (isPickup) Color.rgb(22, 163, 74) else Color.rgb(220, 38, 38))
        })
    }
    // The zoom is queued on the view's message queue instead of running inside this call.
    if (geo.isNotEmpty()) post { zoomToRoute(this, geo) }
    invalidate()
}

private fun zoomToRoute(view: MapView, pts: List<GeoPoint>) {
    runCatching {
        // increaseByScale(1.4f) widens the box so edge markers are not clipped. runCatching drops
        // any failure, such as a box from one point, and the camera then stays where it was.
        view.zoomToBoundingBox(org.osmdroid.util.BoundingBox.fromGeoPoints(pts).increaseByScale(1.4f), false)
    }
}

// ---------------------------------------------------------------------------
// Вкладка «Карты» (корень)
// ---------------------------------------------------------------------------

/**
 * Корень вкладки «Карты»: онлайн-тайлы OSM либо скачанный офлайн-файл выбранного города.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapsTab(navController: NavHostController) {
    // Handed to the top-bar actions so they can launch coroutines tied to this composable.
    val scope = rememberCoroutineScope()

    val location by LocationState.lastLocation.collectAsStateWithLifecycle()

    val cities = remember { mutableStateOf<List<MapCity>>(emptyList()) }
    val selectedCity = remember { mutableStateOf<MapCity?>(null) }
    val useOffline = remember { mutableStateOf<Boolean>(false) }
    val downloading = remember { mutableStateOf<Boolean>(false) }
    val progress = remember { mutableDoubleStateOf(0.0) }
    val menuOpen = remember { mutableStateOf<Boolean>(false) }
    val infoSheetOpen = remember { mutableStateOf<Boolean>(false) }
    // Null until OsmMap's onCreate runs, so every camera call goes through ?. and does nothing
    // before then.
    val mapRef = remember { mutableStateOf<MapView?>(null) }
    // Guards the one-time centring on the courier, and is also handed to the top-bar actions.
    val focusedOnCourier = remember { mutableStateOf<Boolean>(false) }
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // If the config request fails, cities stay empty and the menu shows only "Все карты / скачать другие".
    LaunchedEffect(Unit) {
        runCatching {
            val list = ApiService.getMapsConfig()
            cities.value = list
            // The first city is preselected; with an empty list the selection stays null, which
            // disables offline tiles.
            selectedCity.value = cities.value.firstOrNull()
        }
    }

    // Один раз центрируем карту на курьере, как только появится первая позиция.
    LaunchedEffect(location) {
        // Until a location arrives the effect does nothing; it reruns on each new location.
        val loc = location ?: return@LaunchedEffect
        if (!focusedOnCourier.value) {
            // The flag is set before the camera call, so later location updates never recentre the
            // map.
            focusedOnCourier.value = true
            // Animates over 600 ms to zoom 15.
            mapRef.value?.controller?.animateTo(GeoPoint(loc.latitude, loc.longitude), 15.0, 600L)
        }
    }

    // onCreate captures this value once, so picking another city later does not move the camera,
    // though onUpdate sees the new city on recomposition.
    val city = selectedCity.value
    val background = Dc.bgSecondary

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Карты", fontWeight = FontWeight.SemiBold) },
                actions = {
                    MapsTopBarActions(city, infoSheetOpen, useOffline, menuOpen, scope, navController, cities, selectedCity, focusedOnCourier, mapRef, downloading, progress)
                },
            )
        },
        floatingActionButton = { MapsTabFab(city, mapRef) },
        containerColor = background,
    ) { pad ->
        // Последний применённый источник тайлов, чтобы не пересоздавать провайдер при каждом обновлении.
        val lastTiles = remember { arrayOf("online") }
        // The progress overlay is a later child of the Box, so it draws above the map.
        Box(Modifier.padding(pad).fillMaxSize()) {
            OsmMap(
                modifier = Modifier.fillMaxSize(),
                onCreate = { map ->
                    mapRef.value = map
                    map.controller.setZoom(15.0)
                    val last = LocationState.lastLocation.value
                    val center = when {
                        // Centring prefers the courier's last position, then the selected city's
                        // centre; with neither, the default centre stays.
                        last != null -> GeoPoint(last.latitude, last.longitude)
                        city != null -> GeoPoint(city.center.lat, city.center.lon)
                        else -> null
                    }
                    if (center != null) map.setExpectedCenter(center)
                },
                onUpdate = { map ->
                    val file = if (useOffline.value && city != null) OfflineMaps.localFile(city.filename) else null
                    val key = file?.path ?: "online"
                    if (lastTiles[0] != key) {
                        lastTiles[0] = key
                        // city is passed as null, so online mode here always means default OSM
                        // tiles, not the server's city tiles.
                        map.applyTiles(null, file)
                    }
                },
            )
            if (downloading.value) {
                Column(Modifier.align(Alignment.TopCenter).padding(12.dp).fillMaxWidth(0.8f)) {
                    // progress is a fraction from 0 to 1.
                    LinearProgressIndicator(progress = { progress.value.toFloat() }, modifier = Modifier.fillMaxWidth())
                    // toInt truncates, so 0.42 shows "42%" and 0.999 shows "99%".
                    Text("Загрузка: ${(progress.value * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // Сведения о городе и менеджер офлайн-карт — bottom sheet по тапу на ℹ.
        if (infoSheetOpen.value) {
            // Dismissing the sheet only clears the flag; the selected city is kept.
            ModalBottomSheet(onDismissRequest = { infoSheetOpen.value = false }, sheetState = sheetState) {
                MapsTabSheetContent(city)
            }
        }
    }
}

/** Навигация по заказу: маршрут до текущей цели (забор, следующая точка или доставка). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapsNavigationScreen(orderId: Int, navController: NavHostController) {
    val orders by App.orders.orders.collectAsStateWithLifecycle()
    val locationState = LocationState.lastLocation.collectAsStateWithLifecycle()
    val location by locationState
    // Used only as a remember key, so the target is recomputed when point progress changes.
    val version by App.pointProgress.version.collectAsStateWithLifecycle()
    // If the order is not in the list, the screen composes nothing.
    val order: Order = orders.firstOrNull { it.id == orderId } ?: return
    // The target is recomputed only when the status or progress version changes; other edits to
    // the order keep the old target. The third element is the kind ("pickup", "point" or
    // "delivery"), which keys the route cache and picks the marker colour.
    val singleTarget: Triple<GeoPoint, String, String> = remember(order.status, version) {
        // Before pickup the target is always the pickup. After that it is the next point reported
        // by pointProgress, or the delivery once none are left.
        if (listOf("assigned", "accepted", "arrived").contains(order.status)) {
            Triple(GeoPoint(order.pickupLat, order.pickupLon), "Забрать: ${order.pickupShort}", "pickup")
        } else {
            val point: OrderPoint? = App.pointProgress.nextPoint(order)
            if (point != null) {
                Triple(GeoPoint(point.lat, point.lon), "Точка ${point.orderIndex + 1}: ${Order.shortAddress(point.address)}", "point")
            } else {
                Triple(GeoPoint(order.deliveryLat, order.deliveryLon), "Доставить: ${order.deliveryShort}", "delivery")
            }
        }
    }
    val routeGeometry: MutableState<List<GeoPoint>?> = remember { mutableStateOf<List<GeoPoint>?>(null) }
    val routeSource: MutableState<String> = remember { mutableStateOf<String>("—") }
    val mapRef: MutableState<MapView?> = remember { mutableStateOf<MapView?>(null) }
    val targetMenuOpen: MutableState<Boolean> = remember { mutableStateOf<Boolean>(false) }
    val srcMenuOpen: MutableState<Boolean> = remember { mutableStateOf<Boolean>(false) }
    val navMenuOpen: MutableState<Boolean> = remember { mutableStateOf<Boolean>(false) }
    val serverCity: MutableState<String?> = remember { mutableStateOf<String?>(null) }
    val offlineFile: MutableState<File?> = remember { mutableStateOf<File?>(null) }
    val tileMode: MutableState<String> = remember { mutableStateOf<String>("server") }
    // A straight-line distance in metres from the last fix to the target; null without a location.
    val distanceM: Double? = location?.let { loc ->
        val results = FloatArray(1)
        Location.distanceBetween(loc.latitude, loc.longitude, singleTarget.first.latitude, singleTarget.first.longitude, results)
        results[0].toDouble()
    }
    // A change of order, target kind or tile mode restarts the effect and cancels a request still
    // in flight.
    LaunchedEffect(orderId, singleTarget.third, tileMode.value) {
        // Offline mode never calls the server and uses only the cached route for this order and
        // target kind.
        if (tileMode.value == "offline") {
            val cached = RouteCache.load(orderId, singleTarget.third)
            routeGeometry.value = cached
            routeSource.value = if (cached == null) "прямая" else "офлайн-кэш"
        } else {
            var geometry: List<List<Double>>? = null
            try {
                // Any failure but a cancellation is swallowed here. The code then falls through to
                // the cache and finally to "прямая", so the screen still gets a segment to draw.
                geometry = ApiService.getRouteGeometry(orderId)
            } catch (e: CancellationException) { throw e } catch (_: Throwable) { }
            // Entries shorter than two values are dropped, and any extra values beyond latitude
            // and longitude are ignored.
            val routed = geometry?.filter { it.size >= 2 }?.map { GeoPoint(it[0], it[1]) }
            if (routed != null && routed.size >= 2) {
                routeGeometry.value = routed
                routeSource.value = "сервер"
                // The request takes only orderId, but the result is cached under the current
                // target kind, so each leg is cached separately.
                RouteCache.save(routed, orderId, singleTarget.third)
            } else {
                val cached = RouteCache.load(orderId, singleTarget.third)
                if (cached != null) {
                    routeGeometry.value = cached
                    routeSource.value = "офлайн-кэш"
                } else {
                    // A null geometry makes onUpdate draw a straight courier-to-target line.
                    routeGeometry.value = null
                    routeSource.value = "прямая"
                }
            }
        }
    }
    LaunchedEffect(Unit) {
        val configs: List<MapCity>? = runCatching { ApiService.getMapsConfig() }.getOrNull()
        if (configs != null) {
            // Server tiles always use the first city in the config, whatever the courier's
            // position.
            serverCity.value = configs.firstOrNull()?.nameEn
            // The sequence stops at the first city whose file exists locally. Tile mode stays
            // "server" even when a file is found.
            val local: File? = configs.asSequence().map { config: MapCity -> OfflineMaps.localFile(config.filename) }.firstOrNull { it != null }
            offlineFile.value = local
        } else {
            // Без сервера берём любой уже скачанный файл карт.
            val local = OfflineMaps.storageDir.listFiles()?.firstOrNull { it.extension == "mbtiles" }
            offlineFile.value = local
            // Only when the server cannot be reached does the screen switch itself to offline
            // tiles.
            if (offlineFile.value != null) tileMode.value = "offline"
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("Навигация") }, navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) }
        }, actions = {
            Column() {
                IconButton(onClick = { srcMenuOpen.value = true }) { Icon(Icons.Default.Layers, "Источник карт") }
                DropdownMenu(expanded = srcMenuOpen.value, onDismissRequest = { srcMenuOpen.value = false }) {
                    // Each source is disabled while it has nothing to show, and its label says
                    // why.
                    DropdownMenuItem(text = { Text("Сервер" + if (serverCity.value == null) " (город не определён)" else "") }, enabled = serverCity.value != null, onClick = {
                        tileMode.value = "server"; srcMenuOpen.value = false
                    })
                    DropdownMenuItem(text = { Text("Оффлайн" + if (offlineFile.value == null) " (файл не скачан)" else "") }, enabled = offlineFile.value != null, onClick = {
                        tileMode.value = "offline"; srcMenuOpen.value = false
                    })
                }
            }
        })
    }, floatingActionButton = {
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Внешние навигаторы (и центрирование на курьере) над меню «Показать на карте».
            MapsNavigationScreenContent(locationState, mapRef, navMenuOpen, singleTarget)()
            Box {
                FloatingActionButton(onClick = { targetMenuOpen.value = true }) { Icon(Icons.Default.MyLocation, "Показать на карте") }
                DropdownMenu(expanded = targetMenuOpen.value, onDismissRequest = { targetMenuOpen.value = false }) {
                    // Disabled without a fix. animateTo here keeps the current zoom.
                    DropdownMenuItem(text = { Text("Ко мне") }, enabled = location != null, onClick = {
                        targetMenuOpen.value = false
                        location?.let { loc -> mapRef.value?.controller?.animateTo(GeoPoint(loc.latitude, loc.longitude)) }
                    })
                    DropdownMenuItem(text = { Text("К цели") }, onClick = {
                        targetMenuOpen.value = false
                        mapRef.value?.controller?.animateTo(singleTarget.first)
                    })
                }
            }
        }
    }) { innerPadding: PaddingValues ->
        Column(Modifier.padding(innerPadding)) {
            Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(singleTarget.second, style = MaterialTheme.typography.titleSmall, maxLines = 2)
                    val distanceText = if (distanceM != null) {
                        // 850.4 shows "850 м", and 12345 shows "12.3 км" in the device locale, so
                        // a Russian locale prints "12,3 км".
                        if (distanceM < 1000) "${distanceM.roundToInt()} м" else "${"%.1f".format(distanceM / 1000)} км"
                    } else null
                    Text(
                        (if (distanceText != null) "по прямой до цели: $distanceText" else "нет GPS") +
                            " · маршрут: ${routeSource.value} · карта: ${tileMode.value}",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Последний применённый источник тайлов, чтобы не пересоздавать провайдер при каждом обновлении.
            val lastTiles = remember { arrayOf("") }
            // weight(1f) gives the map all the column height left below the info strip.
            OsmMap(modifier = Modifier.weight(1f), onCreate = { map ->
                mapRef.value = map
                map.controller.setZoom(15.0)
                val loc = location
                map.controller.setCenter(if (loc != null) GeoPoint(loc.latitude, loc.longitude) else singleTarget.first)
            }, onUpdate = { map ->
                val file = if (tileMode.value == "offline") offlineFile.value else null
                val city = if (tileMode.value == "server") serverCity.value else null
                val key = file?.path ?: if (city != null) "server:$city" else "osm"
                if (lastTiles[0] != key) {
                    lastTiles[0] = key
                    map.applyTiles(city, file)
                }
                val loc = location
                val courier = loc?.let { point -> GeoPoint(point.latitude, point.longitude) }
                val bearing = loc?.let { point -> if (point.hasBearing()) point.bearing else null }
                val segment = routeGeometry.value ?: courier?.let { listOf(it, singleTarget.first) }
                val color = when (singleTarget.third) {
                    "pickup" -> Color.rgb(22, 163, 74)
                    "point" -> Color.rgb(245, 158, 11)
                    else -> Color.rgb(220, 38, 38)
                }
                map.drawOrder(order, segment, courier, false, App.pointProgress.visited(order.id), bearing,
                    singleTarget.first, singleTarget.second, color)
            })
        }
    }
}

/**
 * Hosts the offline-map manager under a top bar with a back action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineMapsScreen(navController: NavHostController) {
    Scaffold(topBar = {
        TopAppBar(title = { Text("Карты") }, navigationIcon = { OfflineMapsScreenNavBack(navController) })
    }) { innerPadding: PaddingValues ->
        OfflineMapsManager(modifier = Modifier.padding(innerPadding).fillMaxSize())
    }
}

/**
 * Менеджер офлайн-карт: список городов с сервера + скачанные .mbtiles.
 * Прогресс берётся из глобального [DownloadManager].
 */
@Composable
fun OfflineMapsManager(modifier: Modifier = Modifier) {
    val cities = remember { mutableStateOf<List<MapCity>>(emptyList()) }
    var loading by remember { mutableStateOf<Boolean>(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val localFiles = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Holds a map of download entries by key, shared with DownloadManager so progress survives
    // leaving this screen.
    val downloads = DownloadManager.downloads.collectAsStateWithLifecycle()

    LaunchedEffect(Unit) {
        runCatching { ApiService.getMapsConfig() }
            .onSuccess { list ->
                cities.value = list
                rescan(localFiles, list)
                error = null
            }
            .onFailure { e -> error = e.message }
        // Runs after success or failure, so the spinner always ends once the request finishes.
        loading = false
    }

    // Завершённые загрузки: обновляем список локальных файлов и убираем запись о загрузке.
    LaunchedEffect(downloads.value) {
        // Each finished entry triggers a rescan and is removed. Clearing changes the flow, which
        // restarts this effect with the entries that remain.
        downloads.value.filter { it.value.status == DownloadManager.Status.DONE }.forEach { (k, _) ->
            rescan(localFiles, cities.value)
            DownloadManager.clear(k)
        }
    }

    when {
        // The spinner takes a fixed 120 dp band instead of the full modifier size.
        loading -> Box(modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

        error != null -> {
            Column(modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Icon(Icons.Filled.Map, null, modifier = Modifier.size(36.dp), tint = ComposeColor(0xFFB0B7C3))
                Spacer(Modifier.height(8.dp))
                Text("Не удалось загрузить список карт", fontWeight = FontWeight.Bold)
                Text(error ?: "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        else -> {
            LazyColumn(modifier = modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The summary is always the first list item, above the cities.
                item { OfflineMapsSummary(cities, localFiles) }
                val list = cities.value
                // Items are keyed by filename, and LazyColumn requires unique keys, so two cities
                // must not share one filename.
                items(list.size, key = OfflineMapsItemsKey({ it.filename }, list), contentType = OfflineMapsItemsContentType(OfflineMapsItemsContentTypeDefault, list)) { index ->
                    OfflineMapsItemContent(list, downloads, localFiles, cities)(this, index)
                }
            }
        }
    }
}

/** Перечитывает набор скачанных локально `.mbtiles` по списку доступных серверу городов. */
internal fun rescan(localFiles: MutableState<Set<String>>, cities: List<MapCity>) {
    // Only cities in the server list are checked, so downloaded files not in it are left out; an
    // empty list gives an empty set. The set holds filenames, not paths.
    localFiles.value = cities.filterTo(mutableListOf()) { OfflineMaps.localFile(it.filename) != null }.map { it.filename }.toSet()
}
