/*
 * Shared Compose pieces for the courier screens. Colour lookups and a rouble formatter supply the
 * badges and totals that the order and order-group cards draw, and a swipe control turns a
 * horizontal drag into an accept or decline callback. The cards read fields directly from Order
 * and OrderGroupInfo and pass the resulting strings to small rows. The swipe control keeps its
 * drag offset, measured track width and busy flag in remembered state. It works out its thresholds
 * again on every recomposition and inside the gesture handler, then resets the offset so the thumb
 * animates back to the centre.
 */
package ru.ralvotor.courier.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.ralvotor.courier.Order
import ru.ralvotor.courier.OrderGroupInfo

/**
 * Several statuses share one colour, and any status string not listed here, including a
 * differently cased one, falls through to the neutral else colour.
 */
fun statusColor(status: String): Color = when (status) {
    "created" -> Color(0xFF2563EB)
    "assigned" -> Color(0xFF2563EB)
    "accepted" -> Color(0xFFF59E0B)
    "arrived" -> Color(0xFF8B5CF6)
    "picked_up" -> Color(0xFF8B5CF6)
    "delivered" -> Color(0xFF16A34A)
    "cancelled" -> Color(0xFF6B7280)
    else -> Color(0xFF64748B)
}

/**
 * Only the exact strings "joint" and "combined" get their own colour. Every other type uses the
 * same neutral colour as an unknown status.
 */
fun typeColor(type: String): Color = when (type) {
    "joint" -> Color(0xFF8B5CF6)
    "combined" -> Color(0xFF0D9488)
    else -> Color(0xFF64748B)
}

/**
 * Formats an amount as whole roubles with space-separated thousands and a comma before the
 * kopecks, which are dropped when they are zero; null counts as 0. For example, -1234.5 gives r =
 * -123450, whole = -1234 and frac = 50, so the result is "-1 234,50 ₽".
 */
fun money(v: Double?): String {
    // Rounding to whole kopecks first keeps all later arithmetic in Long, so digits are split by
    // integer division rather than by floating-point formatting.
    val r = Math.round((v ?: 0.0) * 100)
    val whole = r / 100
    // The remainder keeps the sign of r, so abs is needed. Otherwise -0.5 would give frac = -50
    // and print a broken cents part.
    val frac = abs(r % 100)
    // The sign is taken from r and not from whole, because whole truncates toward zero. -0.5 has
    // whole = 0 yet still needs the minus, giving "-0,50 ₽".
    val neg = if (r < 0) "-" else ""
    // Strips the sign, then groups digits from the right by reversing, chunking by three and
    // reversing back: "1234567" becomes "1 234 567".
    val spaced = whole.toString().removePrefix("-").reversed().chunked(3)
        .joinToString(" ").reversed()
    val cents = if (frac != 0L) ",%02d".format(frac) else ""
    return "$neg$spaced$cents ₽"
}

@Composable
fun StatusBadge(label: String, color: Color) {
    // The pill background is the same colour at 15% alpha, so the label stays readable on top of
    // its own tint.
    Text(
        text = label,
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Shows one order as a clickable card: id and badges, pickup, an optional count of intermediate
 * points, optional delivery, then cost and distance/duration.
 */
@Composable
fun OrderCard(order: Order, selected: Boolean = false, onClick: () -> Unit) {
    val c = Dc
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = c.card,
        shadowElevation = 2.dp,
        border = BorderStroke(0.5.dp, c.border),
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Заказ #${order.id}",
                    fontWeight = FontWeight.Bold,
                    color = c.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.weight(1f))
                // The type badge appears only for non-standard orders. The spacer sits inside the
                // same branch, so a standard order leaves no gap before the status badge.
                if (order.type != "standard") {
                    StatusBadge(order.typeLabel.uppercase(), typeColor(order.type))
                    Spacer(Modifier.width(6.dp))
                }
                StatusBadge(order.statusLabel, statusColor(order.status))
            }
            Spacer(Modifier.height(12.dp))
            AddressRow(Icons.Filled.Place, c.blue, order.pickupShort)
            if (order.intermediatePoints.isNotEmpty()) {
                // Shows only the number of intermediate points. One point takes the singular word
                // form and any larger count takes the other form.
                Text(
                    "• ${order.intermediatePoints.size} промеж. ${if (order.intermediatePoints.size > 1) "точки" else "точка"}",
                    color = c.orange,
                    modifier = Modifier.padding(start = 26.dp, top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // With an empty delivery address, both the flag row and its spacer are omitted.
            if (order.deliveryShort.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                AddressRow(Icons.Filled.Flag, c.red, order.deliveryShort)
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    money(order.cost),
                    fontWeight = FontWeight.Bold,
                    color = c.blue,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.weight(1f))
                // durationMin is converted to Int because %d rejects a floating-point argument at
                // run time. The conversion truncates, so 12.9 shows as 12. The decimal separator
                // of %.1f follows the device's default locale.
                Text(
                    "%.1f км · %d мин".format(order.distanceKm, order.durationMin.toInt()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The icon has no content description, so accessibility services skip it and read only the address
 * text, which is cut to one line with an ellipsis.
 */
@Composable
private fun AddressRow(icon: ImageVector, tint: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Draws a group of orders as one card: a count badge, one numbered line per order, and the group
 * totals, all in a fixed accent colour.
 */
@Composable
fun OrderGroupCard(group: OrderGroupInfo, onClick: () -> Unit) {
    val c = Dc
    val accent = Color(0xFF9B59B6)
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = c.card,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f)),
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Группа #${group.id}",
                    fontWeight = FontWeight.Bold,
                    color = c.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.weight(1f))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = accent.copy(alpha = 0.12f),
                ) {
                    Row(
                        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Layers, null, Modifier.size(14.dp), tint = accent)
                        Spacer(Modifier.width(4.dp))
                        // Picks the word form by count alone: below 5 it uses one form and from 5
                        // upward the other.
                        Text(
                            "${group.count} ${if (group.count < 5) "заказа" else "заказов"}",
                            color = accent,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Orders are numbered from 1 in list order. The numbers are display positions and not
            // order ids.
            group.orders.forEachIndexed { idx, o ->
                Row(
                    Modifier.padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        modifier = Modifier.size(18.dp),
                        shape = CircleShape,
                        color = accent,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                "${idx + 1}",
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // Weight 1f lets the route text take the leftover width and ellipsize, so the
                    // trailing order id is never pushed off the row.
                    Text(
                        "${o.pickupShort} → ${o.deliveryShort}",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = c.textPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "#${o.id}",
                        color = c.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    money(group.totalCost),
                    fontWeight = FontWeight.Bold,
                    color = c.blue,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.weight(1f))
                // Same format as in OrderCard, applied to the group totals, with the same
                // truncation of minutes.
                Text(
                    "%.1f км · %d мин".format(group.totalDistanceKm, group.totalDurationMin.toInt()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Swipe-to-accept (right, green) / swipe-to-decline (left, red), snaps back on release. */
@Composable
fun SwipeOrderButton(
    enabled: Boolean = true,
    onAccept: suspend () -> Unit,
    onDecline: suspend () -> Unit,
) {
    // The coroutine scope is bound to this composition, so a callback still running is cancelled
    // when the button leaves the screen. The finally block then still clears busy.
    val scope = rememberCoroutineScope()
    // The gesture below outlives recompositions, so it reads the latest callbacks (another order's).
    val currentOnAccept by rememberUpdatedState(onAccept)
    val currentOnDecline by rememberUpdatedState(onDecline)
    // Set while a callback runs, so a second swipe cannot fire another callback until the first
    // one finishes.
    var busy by remember { mutableStateOf(false) }
    val offset = remember { mutableFloatStateOf(0f) }
    // Starts at 1 so the arithmetic has a value before the first measurement. onSizeChanged
    // replaces it with the real track width in pixels.
    val width = remember { mutableFloatStateOf(1f) }
    val knob = with(LocalDensity.current) { 40.dp.toPx() }

    // The thumb starts centred, so it can travel half of the track minus the knob each way. With a
    // 1000px track and a 100px knob, maxDrag is 450px and an action needs 0.55 × 450 = 247.5px.
    val maxDrag = ((width.floatValue - knob) / 2f).coerceAtLeast(1f)
    val frac = (offset.floatValue / maxDrag).coerceIn(-1f, 1f)
    val threshold = 0.55f
    val accepting = frac >= threshold
    val declining = frac <= -threshold
    // The thumb is drawn from this animated copy of offset. When offset is reset to 0 on release,
    // the thumb springs back instead of jumping.
    val animated = animateFloatAsState(offset.floatValue, label = "thumb")

    val trackColor = when {
        accepting -> Color(0xFF16A34A).copy(alpha = 0.2f)
        declining -> Color(0xFFDC2626).copy(alpha = 0.2f)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val thumbColor = when {
        accepting -> Color(0xFF16A34A)
        declining -> Color(0xFFDC2626)
        else -> Color(0xFF2563EB)
    }
    val thumbIcon = when {
        accepting -> Icons.Filled.Check
        declining -> Icons.Filled.Close
        else -> Icons.Filled.SwapHoriz
    }

    // A no-op when busy or disabled. Otherwise it runs the latest callback and clears busy in
    // finally, so a throwing or cancelled callback cannot leave the button stuck on the spinner.
    fun trigger(accept: Boolean) {
        if (busy || !enabled) return
        busy = true
        scope.launch {
            try {
                if (accept) currentOnAccept() else currentOnDecline()
            } finally {
                busy = false
            }
        }
    }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(trackColor, CircleShape)
                .onSizeChanged { width.floatValue = it.width.toFloat() }
                .pointerInput(enabled) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val md = ((width.floatValue - knob) / 2f).coerceAtLeast(1f)
                            val f = offset.floatValue / md
                            when {
                                f >= threshold -> trigger(true)
                                f <= -threshold -> trigger(false)
                            }
                            offset.floatValue = 0f
                        },
                        onDragCancel = { offset.floatValue = 0f },
                        onHorizontalDrag = { _, dragAmount ->
                            if (enabled) {
                                val md = ((width.floatValue - knob) / 2f).coerceAtLeast(1f)
                                // Clamped so the thumb cannot go past either end of the track,
                                // which also keeps frac inside -1 to 1.
                                offset.floatValue = (offset.floatValue + dragAmount).coerceIn(-md, md)
                            }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Hint labels at the edges
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "Отказ",
                    color = Color(0xFFDC2626).copy(alpha = (-frac).coerceIn(0f, 1f)),
                    modifier = Modifier.padding(start = 24.dp),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Принять",
                    color = Color(0xFF16A34A).copy(alpha = frac.coerceIn(0f, 1f)),
                    modifier = Modifier.padding(end = 24.dp),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // While a callback runs, a spinner replaces the thumb. A drag finished during this
            // time only recentres the offset, because trigger returns early.
            if (busy) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                Box(
                    modifier = Modifier
                        .offset { IntOffset(animated.value.roundToInt(), 0) }
                        .size(40.dp)
                        .background(thumbColor, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(thumbIcon, null, Modifier.size(18.dp), tint = Color.White)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Свайп вправо — принять, влево — отказать",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String) {
    // Fills all the space it is given and centres the icon, title and subtitle both ways, so it
    // suits a screen area with nothing else in it.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(32.dp), tint = Color(0xFFB0B7C3))
        Spacer(Modifier.height(8.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Строка «подпись — значение» в карточках деталей. */
@Composable
fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // Fixed weights give the label 40% and the value 60% of the row whatever their lengths.
        // With no maxLines, a long value wraps onto more lines, and Top alignment keeps the label
        // beside its first line.
        Text(label, color = Dc.textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(0.4f))
        Text(value, color = Dc.textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(0.6f))
    }
}
