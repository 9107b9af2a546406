package ru.ralvotor.courier.ui

import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ru.ralvotor.courier.ApiService
import ru.ralvotor.courier.App
import ru.ralvotor.courier.LocationState
import ru.ralvotor.courier.OrderPickedUpRequest
import ru.ralvotor.courier.RouteCache

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(orderId: Int, navController: NavHostController) {
    val orders by App.orders.orders.collectAsStateWithLifecycle()
    val lastLocation by LocationState.lastLocation.collectAsStateWithLifecycle()
    val courier by App.auth.courier.collectAsStateWithLifecycle()
    val pointVersion by App.pointProgress.version.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // If the order is not in the list, for example after a refresh drops it, the screen renders
    // nothing and the state remembered below is discarded.
    val order = orders.firstOrNull { it.id == orderId } ?: return
    var fullRouteGeo by remember { mutableStateOf<List<GeoPoint>?>(null) }
    var statusMsg by remember { mutableStateOf<String?>(null) }
    var mapViewHolder by remember { mutableStateOf<MapView?>(null) }
    // This flag is shared by the GPS effect and onMapReady, so the initial centering happens only
    // once, whichever of the two runs first.
    var mapLevelSet by remember { mutableStateOf(false) }
    var showFullMap by remember { mutableStateOf(false) }  // полноэкранная карта

    // Центруем карту на курьера при первом получении GPS
    LaunchedEffect(lastLocation) {
        if (lastLocation != null && !mapLevelSet) {
            mapLevelSet = true
            // This does nothing if the map is not ready yet.
            mapViewHolder?.controller?.animateTo(
                GeoPoint(lastLocation!!.latitude, lastLocation!!.longitude), 15.0, 600L
            )
        }
    }

    // Маршрут по дорогам: всегда скачиваем свежий → сохраняем в кеш → используем как основной источник.
    // Если сеть недоступна — берём из кеша.
    LaunchedEffect(orderId) {
        // Any network or parsing error becomes null. Entries with fewer than two values are
        // dropped, and each entry is read as latitude then longitude.
        val net = runCatching {
            ApiService.getRouteGeometry(orderId).mapNotNull { p ->
                if (p.size >= 2) GeoPoint(p[0].toDouble(), p[1].toDouble()) else null
            }
        }.getOrNull()
        // A route with fewer than two points counts as no route. Only a usable network result
        // overwrites the cache. If neither source has a route, fullRouteGeo stays null.
        val resolved = net?.takeIf { it.size >= 2 }
            ?.also { RouteCache.save(it, orderId, "full") }
            ?: RouteCache.load(orderId, "full")
        fullRouteGeo = resolved
    }

    // Created, assigned and accepted orders show the pick-up action.
    val inAssigned = order.status in listOf("created", "assigned", "accepted")
    // The delivery action is still offered once an order is delivered.
    val inPickedUp = order.status in listOf("picked_up", "delivered")
    // The visited set is re-read only when the progress version changes.
    val visited = remember(pointVersion) { App.pointProgress.visited(orderId) }

    // Расстояние от курьера до точки в метрах; null — нет GPS
    fun distanceTo(lat: Double, lon: Double): Double? {
        val loc = lastLocation ?: return null
        // distanceBetween writes the distance in metres into the first element.
        val res = FloatArray(1)
        Location.distanceBetween(loc.latitude, loc.longitude, lat, lon, res)
        return res[0].toDouble()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Заказ #${order.id}", style = MaterialTheme.typography.titleMedium)
                        Text(statusLabel(order), style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()),
        ) {
            // ── Карта (кликабельная — открывает полноэкранный слой) ────────────
            Box(
                modifier = Modifier.fillMaxWidth().height(280.dp)
                    .clickable { showFullMap = true },
            ) {
                OsmMap(
                    modifier = Modifier.fillMaxSize(),
                    onMapReady = { mv ->
                        mapViewHolder = mv
                        if (!mapLevelSet) {
                            mapLevelSet = true
                            // Reads the flow's current value at callback time rather than the
                            // composed snapshot. Without a fix, it falls back to the pickup point.
                            val loc = LocationState.lastLocation.value
                            val center = if (loc != null) GeoPoint(loc.latitude, loc.longitude)
                                         else GeoPoint(order.pickupLat, order.pickupLon)
                            mv.controller.setZoom(15.0)
                            mv.controller.setCenter(center)
                        }
                    },
                    onUpdate = { mv ->
                        val loc = lastLocation
                        val courierPt = if (loc != null) GeoPoint(loc.latitude, loc.longitude) else null
                        drawOrder(mv, order, fullRouteGeo, courierPt, inAssigned, visited)
                    },
                )

                Column(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                    IconButton(onClick = {
                        mapViewHolder?.let { mapCenterOnCourier(it, lastLocation) }
                    }) { Icon(Icons.Filled.MyLocation, contentDescription = "Моя позиция") }
                    IconButton(onClick = {
                        mapViewHolder?.let { mapFitRoute(it, order, fullRouteGeo) }
                    }) { Icon(Icons.Filled.Route, contentDescription = "Весь маршрут") }
                }

                // Кнопка полноэкранного режима в углу
                IconButton(
                    onClick = { showFullMap = true },
                    modifier = Modifier.align(Alignment.BottomStart).padding(4.dp),
                ) {
                    Icon(Icons.Filled.Fullscreen, contentDescription = "Полный экран",
                        tint = Color.DarkGray)
                }
            }

            // ── Инфо-карточки ─────────────────────────────────────────────────
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // 1. Точки маршрута (места взаимодействия)
                RoutePointsCard(order, lastLocation, visited)
                // 2. Контакты
                ContactsCard(
                    senderName = order.senderName, senderPhone = order.senderPhone,
                    recipientName = order.recipientName, recipientPhone = order.recipientPhone,
                )
                // 3. Наш заработок
                EarningsCard(order)
                // 4. Заказ / стоимость / маршрут
                DeliveryMetaCard(order)
                if (order.routeHref != null) RouteHrefCard(order.routeHref)
                if (order.events.isNotEmpty()) TimelineCard(order.events)

                statusMsg?.let { msg ->
                    Text(msg, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }

                // Without a logged-in courier, the action buttons are hidden. return@Column leaves
                // only this inner column.
                val cur = courier ?: return@Column

                if (inAssigned) {
                    val pickupDist = distanceTo(order.pickupLat, order.pickupLon)
                    ActionOrHint(
                        distance = pickupDist,
                        maxDistance = cur.pickupUpMeters,
                        pointName = if (order.dropoffs.size > 1) "Забор (все места)" else (order.pickupPlaceName?.takeIf { it.isNotEmpty() }
                            ?: order.pickupAddress),
                        actionLabel = "⚑ Заказ забран",
                        containerColor = Color(0xFF2196F3),
                        onClick = {
                            if (order.dropoffs.size > 1) {
                                // Orders with several dropoffs always go through the Pickup
                                // screen.
                                navController.navigate(Screen.Pickup.route(orderId))
                            } else {
                                // If a code is already stored, the pick-up is sent directly.
                                // Otherwise the Pickup screen is opened to obtain it.
                                val receivedCode = ru.ralvotor.courier.security.SecurePin.load()
                                if (receivedCode != null) {
                                    scope.launch {
                                        // The refresh runs inside the same runCatching, so a
                                        // failed refresh is reported as a failure even when the
                                        // pick-up call itself succeeded.
                                        runCatching {
                                            ApiService.pickUpOrder(orderId, OrderPickedUpRequest(receivedCode = receivedCode))
                                            App.orders.refresh()
                                        }.onSuccess {
                                            statusMsg = "Заказ забран"
                                            ru.ralvotor.courier.OrderSound.onPickUp()
                                        }.onFailure {
                                            // The message shows the HTTP error body cut to 60
                                            // characters, or the exception message for other
                                            // errors.
                                            statusMsg = "⚠ ${(it as? retrofit2.HttpException)?.response()?.errorBody()?.string()?.take(60) ?: it.message.orEmpty()}"
                                        }
                                    }
                                } else {
                                    navController.navigate(Screen.Pickup.route(orderId))
                                }
                            }
                        },
                    )
                }

                if (inPickedUp) {
                    // Delivery coordinates are strings, and both must be non-empty. Otherwise the
                    // distance is null, which shows the no-GPS hint whenever a delivery limit is
                    // set.
                    val deliveryDist = if (!order.deliveryLat.isNullOrEmpty() && !order.deliveryLon.isNullOrEmpty()) {
                        distanceTo(order.deliveryLat.toDouble(), order.deliveryLon.toDouble())
                    } else null
                    val deliveryName = when {
                        order.deliveryPlaceName.isNotEmpty() -> order.deliveryPlaceName
                        order.deliveryAddress.isNotEmpty() -> order.deliveryAddress
                        else -> "—"
                    }
                    ActionOrHint(
                        distance = deliveryDist,
                        maxDistance = cur.deliveryMeters,
                        pointName = deliveryName,
                        actionLabel = "✓ Доставлен",
                        containerColor = Color(0xFF4CAF50),
                        onClick = {
                            val route = if (order.dropoffs.size > 1)
                                Screen.Delivery.route(orderId) else Screen.Photo.route(orderId)
                            navController.navigate(route)
                        },
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    } // ── Scaffold content

    // ── Полноэкранный слой карты ──────────────────────────────────────────────
    if (showFullMap) {
        // Turning off the platform default width lets the dialog cover the whole screen.
        Dialog(
            onDismissRequest = { showFullMap = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The dialog has its own map instance. It recenters every time it opens and does
                // not touch mapViewHolder, so the header buttons keep acting on the inline map.
                OsmMap(
                    modifier = Modifier.fillMaxSize(),
                    onMapReady = { mv ->
                        val loc = LocationState.lastLocation.value
                        val center = if (loc != null) GeoPoint(loc.latitude, loc.longitude)
                                     else GeoPoint(order.pickupLat, order.pickupLon)
                        mv.controller.setZoom(15.0)
                        mv.controller.setCenter(center)
                    },
                    onUpdate = { mv ->
                        val loc = lastLocation
                        val pt = if (loc != null) GeoPoint(loc.latitude, loc.longitude) else null
                        drawOrder(mv, order, fullRouteGeo, pt, inAssigned, visited)
                    },
                )
                // Кнопка закрытия
                FilledIconButton(
                    onClick = { showFullMap = false },
                    modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = Color.White.copy(alpha = 0.92f),
                        contentColor = Color.Black,
                    ),
                ) { Icon(Icons.Filled.FullscreenExit, contentDescription = "Свернуть карту") }
            }
        }
    }
}

@Composable
private fun ActionOrHint(
    distance: Double?, maxDistance: Double?, pointName: String, actionLabel: String,
    containerColor: Color, onClick: () -> Unit,
) {
    // A null limit means no distance check, so the button always shows. With a limit, a missing
    // GPS fix also hides the button. For example, with a limit of 100 and a distance of 150.7, the
    // hint shows "150 м" because toInt truncates.
    if (maxDistance != null && (distance == null || distance > maxDistance)) {
        val msg = if (distance == null)
            "Подойдите к точке $pointName (нет GPS)"
        else
            "Подойдите к точке $pointName (${distance.toInt()} м)"
        Text(msg, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    } else {
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = containerColor),
        ) {
            Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(actionLabel, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ContactCallButton(role: String, name: String?, phone: String?, isUnlocked: Boolean = true) {
    // When locked, a disabled button explains why the call is unavailable.
    if (!isUnlocked) {
        OutlinedButton(onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false) {
            Icon(Icons.Filled.Lock, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("$role: звонок будет доступен после забора")
        }
        return
    }
    // The label prefers the name and falls back to the phone.
    val label = if (!name.isNullOrEmpty()) "$role: $name" else "$role: $phone"
    OutlinedButton(
        onClick = {
                                runCatching {
                val ctx = ru.ralvotor.courier.App.getContext()
                // ACTION_DIAL only opens the dialer and needs no call permission. NEW_TASK is
                // required because the intent starts from the application context, not an
                // activity.
                ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Icon(Icons.Filled.Call, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp)); Text(label)
    }
}
