/*
 * Shows a bottom-sheet overlay for one incoming order or order group. It runs a 20-second
 * countdown while an alarm or new-order sound plays, and lets the courier accept or decline by
 * swiping. The remaining time is recomputed every 250 ms from the order's monotonic
 * startedAtElapsed stamp, not counted by ticks. The countdown state and the handled flag are both
 * keyed to orderId: the timeout path runs its cleanup only if no swipe callback has set handled
 * first. Every finishing path stops the sound, cancels the system notification and clears the
 * incoming order in App.notifications. For single orders, a side effect looks the order up among
 * published orders and passes its partner and pickup details to fillIncomingDetails.
 */
package ru.ralvotor.courier.ui

import android.os.SystemClock
import android.widget.Toast
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ru.ralvotor.courier.ApiService
import ru.ralvotor.courier.App
import ru.ralvotor.courier.IncomingOrder
import ru.ralvotor.courier.Notifier
import ru.ralvotor.courier.SoundPlayer

@Composable
fun IncomingOrderOverlay(incoming: IncomingOrder) {
    // Состояние таймера и флаг обработки сбрасываются при смене orderId.
    val courierId = App.auth.courier.collectAsStateWithLifecycle().value?.id
    // Pulses the logo circle between 0.95 and 1.05 scale, 900 ms each way, reversing forever.
    val pulse = rememberInfiniteTransition(label = "pulse")
    val pulseScale by pulse.animateFloat(
        initialValue = 0.95f, targetValue = 1.05f,
        animationSpec = infiniteRepeatable(animation = tween(900), repeatMode = RepeatMode.Reverse),
        label = "pulse",
    )
    // The initial value comes from remainingSec, so the first frame already shows the true time
    // left. For example, an overlay composed 3 s after startedAtElapsed starts at 17, not 20.
    var secondsLeft by remember(incoming.orderId) { mutableIntStateOf(remainingSec(incoming, 20)) }
    // Set by whichever of the timeout, accept or decline paths runs first. The countdown loop
    // stops once it sees true.
    var handled by remember(incoming.orderId) { mutableStateOf(false) }

    // Дотягиваем детали одиночного заказа из открытых заказов по id.
    // Ошибка сети или заказ не найден — молча пропускаем.
    LaunchedEffect(incoming.orderId) {
        // Groups are not looked up here; they keep whatever details the incoming object already
        // carries.
        if (incoming.groupId != null) return@LaunchedEffect
        // A non-numeric orderId cannot match a published row id, so the lookup is skipped.
        val rowId = incoming.orderId.toIntOrNull() ?: return@LaunchedEffect
        val published = runCatching { ApiService.getPublishedOrders() }.getOrNull() ?: return@LaunchedEffect
        val row = published.firstOrNull { it.id == rowId } ?: return@LaunchedEffect
        App.notifications.fillIncomingDetails(
            orderId = incoming.orderId,
            partnerName = row.partnerName,
            partnerLogoUrl = row.partnerLogoUrl,
            pickupAddress = row.pickupAddress,
            pickupDistanceKm = row.pickupDistanceKm,
            pickupDurationMin = row.pickupDurationMin,
        )
    }

    // The alarm setting is read once per orderId. Changing it while the overlay is open does not
    // switch the sound. onDispose stops playback when the order changes or the overlay leaves
    // composition.
    DisposableEffect(incoming.orderId) {
        if (App.settings.alarmForIncoming.value) SoundPlayer.playAlarmLoop() else SoundPlayer.playNewOrderSound()
        onDispose { SoundPlayer.stop() }
    }

    LaunchedEffect(incoming.orderId) {
        // Таймер истечения считаем от elapsedRealtime, а не по сумме тиков корутины.
        secondsLeft = remainingSec(incoming, 20)
        // Polls four times a second, so the shown value lags the clock by at most 250 ms. The loop
        // ends when the time reaches 0 or a swipe sets handled.
        while (secondsLeft > 0 && !handled) {
            delay(250)
            // Rechecked after the delay so a swipe during the wait does not overwrite the count.
            if (!handled) secondsLeft = remainingSec(incoming, 20)
        }
        // The timeout cleanup runs only when no swipe claimed the order. handled is set first so
        // the rest of the UI treats the order as finished.
        if (!handled) {
            handled = true
            SoundPlayer.stop()
            Notifier.cancelOrderNotification(incoming.orderId)
            App.notifications.clearIncoming()
        }
    }
    // In the last 5 seconds (5 down to 0), the ring and the subtitle turn red.
    val urgent = secondsLeft <= 5

    val d = Dc
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x8C000000)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(d.card, RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Drag handle (визуальный, не интерактивный).
            Box(
                modifier = Modifier
                    .size(50.dp, 5.dp)
                    .background(d.textSecondary.copy(alpha = 0.5f), RoundedCornerShape(4.dp)),
            )
            Spacer(Modifier.height(16.dp))

            // Circular timer.
            Box(contentAlignment = Alignment.Center) {
                // The divisor must match the 20-second timeout passed to remainingSec. For
                // example, 20 left gives a full ring and 10 left gives half.
                CircularProgressIndicator(
                    progress = { secondsLeft / 20f },
                    modifier = Modifier.size(96.dp),
                    color = if (urgent) d.red else d.green,
                    strokeWidth = 5.dp,
                    trackColor = d.bgSecondary,
                )

                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .scale(pulseScale)
                        .background(d.green.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    val logo = incoming.partnerLogoUrl
                    // Null or blank logo URLs fall back to the truck icon.
                    if (logo.isNullOrBlank()) {
                        Icon(Icons.Filled.LocalShipping, null, tint = d.green, modifier = Modifier.size(28.dp))
                    } else {
                        AsyncImage(
                            model = logo,
                            contentDescription = null,
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // Заголовок и оставшееся время.
            val groupId = incoming.groupId
            Text(
                text = if (groupId != null) {
                    "Группа заказов!"
                } else {
                    // Until the published-order lookup supplies a partner name, a generic title is
                    // shown.
                    incoming.partnerName ?: "Новый заказ!"
                },
                color = d.textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = if (groupId != null) {
                    // The count is omitted when ordersCount is 0 or less. With 3 orders, the line
                    // reads "Группа #7 · заказов: 3 · осталось 12 с".
                    val c = if (incoming.ordersCount > 0) " · заказов: ${incoming.ordersCount}" else ""
                    "Группа #${groupId}$c · осталось $secondsLeft с"
                } else {
                    "Заказ #${incoming.orderId} · осталось $secondsLeft с"
                },
                color = if (urgent) d.red else d.green,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (groupId != null) {
                Text(
                    text = "Принимается целиком — все заказы группы",
                    color = d.textSecondary,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(16.dp))

            // «Забрать»: адрес подачи и время подъезда.
            val pickup = incoming.pickupAddress
            // The whole pickup card, including the ETA row, is hidden when there is no address.
            if (!pickup.isNullOrBlank()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(d.bgSecondary, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(Icons.Filled.Place, null, tint = d.green, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text("Забрать", color = d.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            Text(pickup, color = d.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    // A null ETA hides the driving-time row, leaving only the address.
                    val eta = incoming.pickupEtaText()
                    if (eta != null) {
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.DirectionsCar, null, tint = d.textSecondary, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(eta, color = d.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }

            Spacer(Modifier.height(4.dp))

            // Both callbacks set handled before any request, so the countdown loop ends at its
            // next check instead of running the timeout cleanup.
            SwipeOrderButton(
                enabled = courierId != null,
                onAccept = {
                    handled = true
                    try {
                        // Группу принимаем целиком; одиночный id — только для одиночного заказа.
                        if (groupId == null) {
                            // A non-numeric orderId sends no request, yet the cleanup after the
                            // try block still runs and closes the overlay.
                            val orderId = incoming.orderId.toIntOrNull()
                            // courierId null → запрос не шлём.
                            if (orderId != null && courierId != null) App.orders.respond(orderId, courierId, "accepted")
                        } else {
                            // A group is accepted as a whole through its groupId; the single-order
                            // respond call is not used.
                            courierId?.also { App.orders.acceptGroup(groupId, it) }
                        }
                    } catch (e: Throwable) {
                        // On failure, handled is reset, a toast shows the exception message or a
                        // fallback text, and the return skips the cleanup, so the overlay stays
                        // open.
                        handled = false
                        Toast
                            .makeText(App.getContext(), e.message ?: "Не удалось принять — повторите", Toast.LENGTH_LONG)
                            .show()
                        return@SwipeOrderButton
                    }
                    SoundPlayer.stop()
                    Notifier.cancelOrderNotification(incoming.orderId)
                    App.notifications.clearIncoming()
                },
                onDecline = {
                    handled = true
                    try {
                        // Отклик «declined» — только для одиночного заказа.
                        val orderId = if (groupId == null) incoming.orderId.toIntOrNull() else null
                        // Declining a group sends nothing to the server; the overlay is only
                        // cleared locally.
                        if (orderId != null && courierId != null) App.orders.respond(orderId, courierId, "declined")
                    } catch (e: Throwable) {
                        // Same failure handling as accept: handled is reset, a toast is shown, and
                        // cleanup is skipped so the courier can retry.
                        handled = false
                        Toast
                            .makeText(App.getContext(), e.message ?: "Не удалось отклонить — повторите", Toast.LENGTH_LONG)
                            .show()
                        return@SwipeOrderButton
                    }
                    SoundPlayer.stop()
                    Notifier.cancelOrderNotification(incoming.orderId)
                    App.notifications.clearIncoming()
                },
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Оставшиеся секунды по монотонным часам elapsedRealtime, зажатые в [0, timeoutSec].
 */
private fun remainingSec(order: IncomingOrder, timeoutSec: Int): Int {
    // Integer division truncates toward zero. For example, 19 999 ms elapsed gives 19 s, which
    // leaves 1 s of a 20 s timeout.
    val elapsedSec = (SystemClock.elapsedRealtime() - order.startedAtElapsed) / 1000
    // A start stamp in the future makes elapsed negative, and the result is clamped to timeoutSec.
    // Anything past the timeout clamps to 0, which ends the countdown loop.
    return (timeoutSec - elapsedSec).coerceIn(0, timeoutSec.toLong()).toInt()
}
