/*
 * Shows the detail screen for one order, found by id in the shared orders flow. It also collects
 * GPS location, the signed-in courier and the point-progress version. The road route is fetched
 * once per order id and cached, falling back to the cache. The result lands in a state holder read
 * by both the inline content and a fullscreen dialog map. Location, map, focus and route holders
 * are created here and passed down to OrderDetailScreenContent, so the GPS effect and the map
 * share the one-time centering. Two helpers render either a proximity hint or an action button,
 * and a dial button that can be shown locked.
 */
package ru.ralvotor.courier.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ru.ralvotor.courier.ApiService
import ru.ralvotor.courier.App
import ru.ralvotor.courier.LocationState
import ru.ralvotor.courier.RouteCache

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(orderId: Int, navController: NavHostController) {
    val orders by App.orders.orders.collectAsStateWithLifecycle()
    val lastLocation by LocationState.lastLocation.collectAsStateWithLifecycle()
    // Kept as a State rather than delegated, so the state object itself can be handed to the
    // content composable.
    val courier = App.auth.courier.collectAsStateWithLifecycle()
    val pointVersion by App.pointProgress.version.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // If the id is not in the current list, the screen draws nothing and returns before any state
    // below is remembered; it shows up once the order arrives in the flow.
    val order = orders.firstOrNull { it.id == orderId } ?: return
    // Null means no route is known yet; both maps read this holder when drawing.
    val fullRouteGeo = remember { mutableStateOf<List<GeoPoint>?>(null) }
    val statusMsg = remember { mutableStateOf<String?>(null) }
    // Holds the inline map so the GPS effect can animate it; while it is null the safe calls skip
    // the animation.
    val mapViewHolder = remember { mutableStateOf<MapView?>(null) }
    // This flag is shared by the GPS effect and the map's onCreate, so the initial centering happens
    // only once, whichever of the two runs first.
    val mapLevelSet = remember { mutableStateOf(false) }
    val showFullMap = remember { mutableStateOf(false) }  // полноэкранная карта

    // Центруем карту на курьера при первом получении GPS
    LaunchedEffect(lastLocation) {
        // The effect restarts on every new location, but the flag lets only the first non-null fix
        // through, animating to zoom 15 over 600 ms.
        if (lastLocation != null && !mapLevelSet.value) {
            mapLevelSet.value = true
            mapViewHolder.value?.controller?.animateTo(
                GeoPoint(lastLocation!!.latitude, lastLocation!!.longitude), 15.0, 600L
            )
        }
    }

    // Маршрут по дорогам: всегда скачиваем свежий → сохраняем в кеш → используем как основной источник.
    // Если сеть недоступна — берём из кеша.
    LaunchedEffect(orderId) {
        // runCatching turns any network or parse failure into null; each pair is read as latitude
        // then longitude, and entries with fewer than two numbers are dropped.
        val net = runCatching {
            ApiService.getRouteGeometry(orderId).mapNotNull { p ->
                if (p.size >= 2) GeoPoint(p[0], p[1]) else null
            }
        }.getOrNull()
        // A route needs at least two points to count: a one-point answer is treated like a
        // failure, is not cached, and the cached "full" route for this order is used instead.
        val resolved = net?.takeIf { it.size >= 2 }
            ?.also { RouteCache.save(it, orderId, "full") }
            ?: RouteCache.load(orderId, "full")
        fullRouteGeo.value = resolved
    }

    // Created, assigned and accepted orders keep the delivery point hidden.
    val inAssigned = order.status in listOf("created", "assigned", "accepted")
    // The visited set is not observable by itself, so it is re-read only when the progress version
    // changes.
    val visited = remember(pointVersion) { App.pointProgress.visited(orderId) }

    // isMyOrder requires a non-null courier id on the order that equals the signed-in courier's
    // id; an unassigned order is never "mine".
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Заказ #${order.id}", style = MaterialTheme.typography.titleMedium)
                        Text(order.statusLabel, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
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
        OrderDetailScreenContent(
            paddingValues = padding, order = order, loc = rememberUpdatedState(lastLocation),
            hideDelivery = inAssigned, visited = visited, mapRef = mapViewHolder, focused = mapLevelSet,
            routePts = fullRouteGeo, showFullMap = showFullMap,
            isMyOrder = order.courierId != null && order.courierId == courier.value?.id,
            nav = navController, scope = scope, courier = courier, feedback = statusMsg,
        )
    } // ── Scaffold content

    // ── Полноэкранный слой карты ──────────────────────────────────────────────
    if (showFullMap.value) {
        // Turning off the platform default width lets the dialog span the whole screen instead of
        // a centered panel.
        Dialog(
            onDismissRequest = { showFullMap.value = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            // The map fills the box and the close button is layered at the top end; onUpdate
            // redraws with the location captured at the latest recomposition.
            Box(modifier = Modifier.fillMaxSize()) {
                // The dialog has its own map instance. It recenters every time it opens and does
                // not touch mapViewHolder, which stays the inline map.
                OsmMap(
                    modifier = Modifier.fillMaxSize(),
                    onCreate = { mv ->
                        val loc = LocationState.lastLocation.value
                        val center = if (loc != null) GeoPoint(loc.latitude, loc.longitude)
                                     else GeoPoint(order.pickupLat, order.pickupLon)
                        mv.controller.setZoom(15.0)
                        mv.controller.setCenter(center)
                    },
                    onUpdate = { mv ->
                        val loc = lastLocation
                        val pt = if (loc != null) GeoPoint(loc.latitude, loc.longitude) else null
                        mv.drawOrder(order, fullRouteGeo.value, pt, inAssigned, visited)
                    },
                )
                // Кнопка закрытия
                FilledIconButton(
                    onClick = { showFullMap.value = false },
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

/**
 * Gates an action on distance to a point: with no limit the button always shows, otherwise the
 * courier must be known to be within the limit.
 */
@Composable
internal fun ActionOrHint(
    distance: Double?, maxDistance: Double?, pointName: String, actionLabel: String,
    containerColor: Color, onClick: () -> Unit,
) {
    // For example, with a limit of 50 and a distance of 72.4 the hint reads "(72 м)", since toInt
    // truncates; a missing GPS fix also shows the hint rather than the button.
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
internal fun ContactCallButton(role: String, name: String?, phone: String?, isUnlocked: Boolean = true) {
    // The locked variant is a disabled button with a no-op click, and the early return keeps the
    // dial button from rendering too.
    if (!isUnlocked) {
        OutlinedButton(onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false) {
            Icon(Icons.Filled.Lock, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("$role: звонок будет доступен после забора")
        }
        return
    }
    // The name is preferred; an empty or null name falls back to showing the phone.
    val label = if (!name.isNullOrEmpty()) "$role: $name" else "$role: $phone"
    OutlinedButton(
        onClick = {
                                runCatching {
                // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed
                // to start the dialer from it; ACTION_DIAL only prefills the number and does not
                // place the call, and runCatching swallows a failure such as no dialer being
                // installed.
                val ctx = App.getContext()
                ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Icon(Icons.Filled.Call, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp)); Text(label)
    }
}
