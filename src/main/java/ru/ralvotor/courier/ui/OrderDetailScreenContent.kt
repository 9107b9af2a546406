/*
 * Renders the body of the order detail screen as one vertically scrolling column: a map preview,
 * the addresses, contact buttons, order details, a status-driven action button and a feedback
 * line. The map comes from OsmMap, which hands its MapView to mapRef and redraws the order from
 * the current location, route points and visited set on each update. The order status decides
 * which contact block and which action appear. The action callbacks write their results into
 * feedback, which is read at the end of the column and shown as text. Apart from the scroll
 * position, every piece of mutable state is owned by the caller and passed in as State or
 * MutableState.
 */
package ru.ralvotor.courier.ui

import android.content.Intent
import android.location.Location
import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

import ru.ralvotor.courier.App
import ru.ralvotor.courier.AppConfig
import ru.ralvotor.courier.Courier
import ru.ralvotor.courier.LocationState
import ru.ralvotor.courier.Order

/**
 * hideDelivery and visited feed both the text and the map drawing, so they stay consistent.
 * isMyOrder decides whether client and recipient phones can be dialled. courier supplies the id
 * used for group marking, accept and decline.
 */
@Composable
internal fun OrderDetailScreenContent(
    paddingValues: PaddingValues,
    order: Order,
    loc: State<Location?>,
    hideDelivery: Boolean,
    visited: Set<Int>,
    mapRef: MutableState<MapView?>,
    focused: MutableState<Boolean>,
    routePts: MutableState<List<GeoPoint>?>,
    showFullMap: MutableState<Boolean>,
    isMyOrder: Boolean,
    nav: NavHostController,
    scope: CoroutineScope,
    courier: State<Courier?>,
    feedback: MutableState<String?>
) {
    // The scaffold padding is applied before the scroll modifier, so the scrolling content starts
    // inside the bars instead of under them.
    Column(
        Modifier
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
    ) {
        // Карта
        Box(Modifier.fillMaxWidth().height(260.dp).clipToBounds()) {
            // onCreate stores the MapView in mapRef and picks the first centre. It reads
            // LocationState.lastLocation directly rather than the loc parameter. onUpdate redraws
            // the order, route and courier marker from whatever loc, routePts, hideDelivery and
            // visited hold at that moment.
            OsmMap(modifier = Modifier.fillMaxSize(),
                onCreate = { mv ->
                    mapRef.value = mv
                    // Центрирование по последней позиции курьера, иначе — на точку забора.
                    val here = LocationState.lastLocation.value
                    if (here != null) {
                        // focused is set to true only when the map centres on the courier.
                        // Centring on the pickup point leaves focused unchanged.
                        focused.value = true
                        mv.controller.setCenter(GeoPoint(here.latitude, here.longitude))
                    } else {
                        mv.controller.setCenter(GeoPoint(order.pickupLat, order.pickupLon))
                    }
                },
                onUpdate = { mv -> mv.drawOrder(order, routePts.value, loc.value?.let { GeoPoint(it.latitude, it.longitude) }, hideDelivery = hideDelivery, visited = visited) }
            )
            // This button only sets showFullMap to true; nothing in this function sets it back.
            FilledIconButton(
                onClick = { showFullMap.value = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = Color.White.copy(alpha = 0.92f),
                    contentColor = Color.Black
                )
            ) {
                Icon(Icons.Filled.Fullscreen, contentDescription = "На весь экран")
            }
        }

        Column(Modifier.padding(16.dp)) {
            Text("Адреса", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            InfoRow("Забрать", order.pickupShort)
            // The same hideDelivery flag is passed to drawOrder, so the delivery address is hidden
            // both in text and on the map.
            InfoRow("Доставить", if (hideDelivery) "Скрыто до прибытия" else order.deliveryShort)

            // Блок связи: явные контакты забора/доставки; если их нет — телефон
            // клиента и контакты превью (creatorPhone/recipientPhone).
            val pickupC = order.pickupContact
            val deliveryC = order.deliveryContact
            // For delivered and cancelled orders the whole contact area is skipped, including the
            // preview contacts nested below.
            if (order.status != "delivered" && order.status != "cancelled") {
                when {
                    // When either explicit contact exists, this branch wins and the clientPhone
                    // branch is never reached. If both contact phones are empty, no call buttons
                    // are shown at all.
                    pickupC != null || deliveryC != null -> {
                        // orEmpty turns both a missing contact and a missing phone into an empty
                        // string, so one isNotEmpty check covers both cases.
                        val pickupPhone = pickupC?.phone.orEmpty()
                        if (pickupPhone.isNotEmpty()) {
                            Spacer(Modifier.height(16.dp))
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                // The pickup dial button is shown whatever the value of isMyOrder
                                // is. Only the delivery contact below receives isMyOrder.
                                Button(onClick = {
                                    runCatching {
                                        // App.getContext() is not an Activity, so
                                        // FLAG_ACTIVITY_NEW_TASK is required. runCatching swallows
                                        // the failure when no dialer app exists. ACTION_DIAL only
                                        // opens the dialer, so no call permission is needed.
                                        App.getContext().startActivity(
                                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$pickupPhone"))
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    }
                                }, modifier = Modifier.weight(1f)) {
                                    Icon(Icons.Filled.Call, contentDescription = null)
                                    Spacer(Modifier.width(8.dp))
                                    // When the pickup contact has no name, a fixed label is shown
                                    // instead.
                                    Column { Text("Забор: ${pickupC?.name ?: "клиент"}"); Text(pickupC?.phone.orEmpty()) }
                                }
                                Spacer(Modifier.width(8.dp))
                                // This uses the same client chat route as the clientPhone branch,
                                // keyed by the order id.
                                OutlinedButton(onClick = { nav.navigate("chat/client/${order.id}") }, modifier = Modifier.weight(1f)) {
                                    Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null)
                                    Spacer(Modifier.width(8.dp)); Text("Написать")
                                }
                            }
                        }
                        // Доставка — если контакт задан и отличается от контакта забора.
                        val deliveryPhone = deliveryC?.phone.orEmpty()
                        // The delivery button is dropped when its phone equals the pickup phone,
                        // so the same number is not offered twice. If the pickup phone is empty
                        // and the delivery phone is set, the comparison with "" fails and the
                        // delivery button still shows.
                        if (deliveryPhone.isNotEmpty() && deliveryPhone != pickupPhone) {
                            Spacer(Modifier.height(8.dp))
                            // isMyOrder is passed positionally, in the same place that the
                            // recipient button below names isUnlocked.
                            ContactCallButton("Доставка", deliveryC?.name, deliveryPhone, isMyOrder)
                        }
                    }
                    // This is the fallback when there are no explicit contacts. Only the courier
                    // of the order gets a dial button; everyone else sees a disabled placeholder.
                    // The chat button is available in both cases.
                    order.clientPhone.isNotEmpty() -> {
                        Spacer(Modifier.height(16.dp))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            if (isMyOrder) {
                                Button(onClick = {
                                    runCatching {
                                        App.getContext().startActivity(
                                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:${order.clientPhone}"))
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    }
                                }, modifier = Modifier.weight(1f)) {
                                    Icon(Icons.Filled.Call, contentDescription = null)
                                    Spacer(Modifier.width(8.dp)); Text("Вызов клиента")
                                }
                            } else {
                                // The empty onClick together with enabled = false makes this
                                // button only an indicator that the phone is hidden.
                                OutlinedButton(onClick = { }, modifier = Modifier.weight(1f), enabled = false) {
                                    Icon(Icons.Filled.Lock, contentDescription = null)
                                    Spacer(Modifier.width(8.dp)); Text("Телефон скрыт")
                                }
                            }
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(onClick = { nav.navigate("chat/client/${order.id}") }, modifier = Modifier.weight(1f)) {
                                Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null)
                                Spacer(Modifier.width(8.dp)); Text("Написать")
                            }
                        }
                    }
                }
                // Контакты превью — только когда нет контактов забора/доставки.
                if (pickupC == null && deliveryC == null) {
                    if (!order.creatorPhone.isNullOrEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        ContactCallButton("Отправитель", order.creatorName, order.creatorPhone)
                    }
                    if (!order.recipientPhone.isNullOrEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        ContactCallButton("Получатель", order.recipientName, order.recipientPhone, isUnlocked = isMyOrder)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("Детали", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            InfoRow("Статус", order.statusLabel)
            // Ярлык группового заказа.
            order.groupId?.let { groupId ->
                Row(
                    Modifier.padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Layers, contentDescription = null,
                        modifier = Modifier.size(16.dp), tint = Color(0xFF9B59B6))
                    Spacer(Modifier.width(6.dp))
                    Text("Групповой заказ · группа #$groupId",
                        color = Color(0xFF9B59B6), style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold)
                }
            }
            InfoRow("Стоимость", money(order.cost))
            order.goodsCost?.let { InfoRow("Стоимость заказа", money(it)) }
            if (!order.externalId.isNullOrEmpty()) InfoRow("Внешний №", order.externalId)
            // format uses the default locale, so 3.456 km becomes "3.5 км" or "3,5 км" depending
            // on the device.
            InfoRow("Расстояние", "%.1f км".format(order.distanceKm))
            // toInt truncates instead of rounding, so 12.9 minutes is shown as 12 мин.
            InfoRow("Время", "${order.durationMin.toInt()} мин")
            // Only the number of intermediate points is listed here. The next point's address
            // appears in the picked_up action below.
            if (order.intermediatePoints.isNotEmpty()) InfoRow("Промеж. точки", "${order.intermediatePoints.size}")
            // Комментарий отправителя (note) и комментарий клиента (clientComment).
            if (!order.note.isNullOrBlank()) InfoRow("Примечание", order.note)
            if (!order.clientComment.isNullOrBlank()) InfoRow("Комментарий клиента", order.clientComment)

            // Кнопка навигации для активных статусов
            if (order.status in listOf("assigned", "accepted", "arrived", "picked_up")) {
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { nav.navigate("nav/${order.id}") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
                ) { Icon(Icons.Filled.Navigation, null); Spacer(Modifier.width(8.dp)); Text("Маршрут по дорогам") }
            }

            Spacer(Modifier.height(12.dp))
            // Без geoAction — радиус 200 м; при выключенном geoAction радиуса нет.
            val pickR = order.geoAction.let { if (it == null) AppConfig.GEO_ACTION_RADIUS_M else if (it.enabled) it.pickupRadiusM else null }
            val dropR = order.geoAction.let { if (it == null) AppConfig.GEO_ACTION_RADIUS_M else if (it.enabled) it.deliveryRadiusM else null }
            // myCourierId is null until the courier is loaded. That disables group marking and
            // hides the swipe control.
            val myCourierId = courier.value?.id
            // Заказ, уже назначенный на меня, но ещё в статусе created/draft,
            // показываем как assigned.
            val effectiveStatus = if (order.courierId != null
                && order.courierId == myCourierId
                && order.status in listOf("created", "draft")) "assigned" else order.status
            // Any effective status other than these five shows no action button.
            when (effectiveStatus) {
                "assigned", "accepted" -> {
                    val d = distanceTo(loc, order.pickupLat, order.pickupLon)
                    ActionOrHint(d, pickR, "забора", "На месте (забрать)", Color(0xFFF59E0B)) {
                        // MarkArrivedAction is built on each tap and invoked straight away with
                        // the same scope, order and feedback.
                        MarkArrivedAction(scope, order, feedback)()
                    }
                }
                "arrived" -> {
                    val d = distanceTo(loc, order.pickupLat, order.pickupLon)
                    ActionOrHint(d, pickR, "забора", "Забрал груз", Color(0xFF0D9488)) {
                        MarkPickedUpAction(scope, order, feedback)()
                    }
                }
                "picked_up" -> {
                    // Для группового заказа: кнопка «Отметить на экране», чтобы
                    // клиент видел курьера на карте. Пока outForDelivery=false —
                    // кнопка, после — индикатор «клиент видит».
                    if (order.groupId != null) {
                        // outForDelivery selects the indicator; until it is true, the marking
                        // button is shown instead.
                        if (order.outForDelivery) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Filled.Visibility, null,
                                    Modifier.size(18.dp), tint = Color(0xFF9B59B6)
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "Клиент видит вас на карте",
                                    color = Color(0xFF9B59B6),
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        } else {
                            Button(
                                onClick = {
                                    if (myCourierId != null) scope.launch {
                                        assignCourier(order, myCourierId, feedback)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9B59B6))
                            ) {
                                Icon(Icons.Filled.Visibility, null)
                                Spacer(Modifier.width(8.dp))
                                Text("Отметить на экране", fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    // Многоточечный заказ: следующая непройденная точка и кнопка
                    // «На месте (точка N)» с радиусом доставки. Когда все
                    // промежуточные точки пройдены — обычная кнопка доставки.
                    val nextPt = App.pointProgress.nextPoint(order)
                    if (nextPt != null) {
                        Text(
                            "Промежуточная точка ${visited.size + 1} из ${order.intermediatePoints.size}: ${Order.shortAddress(nextPt.address)}",
                            color = Color(0xFFF59E0B),
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))
                        // Intermediate points use the delivery radius dropR, not the pickup
                        // radius.
                        val d = distanceTo(loc, nextPt.lat, nextPt.lon)
                        ActionOrHint(d, dropR, "точки ${nextPt.orderIndex + 1}", "На месте (точка ${nextPt.orderIndex + 1})", Color(0xFFF59E0B)) {
                            // Visiting a point only records progress through App.pointProgress and
                            // sets feedback. No coroutine is launched here, unlike the final
                            // delivery action.
                            App.pointProgress.markVisited(order.id, nextPt.orderIndex)
                            feedback.value = "Точка ${nextPt.orderIndex + 1} пройдена"
                        }
                    } else {
                        // The final delivery action is reached only once nextPoint returns null,
                        // so every intermediate point must be marked first.
                        val d = distanceTo(loc, order.deliveryLat, order.deliveryLon)
                        ActionOrHint(d, dropR, "доставки", "Доставлено", Color(0xFF16A34A)) {
                            scope.launch { deliveryDone(order, feedback) }
                        }
                    }
                }
                "created" -> {
                    // Accept and decline both need the courier id, so the swipe control is hidden
                    // until the courier is loaded.
                    if (myCourierId != null) {
                        SwipeOrderButton(
                            onAccept = { swipeConfirm(order, myCourierId) },
                            onDecline = { DeclineOrderAction(scope, nav, order, myCourierId)() }
                        )
                    }
                }
            }
            // feedback is read here, so any message written by the actions above recomposes this
            // line and appears below them.
            val msg = feedback.value
            if (msg != null) {
                Spacer(Modifier.height(8.dp))
                Text(msg, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}
