/*
 * Compose sheet body that shows one order's details and, once a courier is known, a swipe button
 * to accept or decline it. Each swipe sends the courier's response to App.orders, then clears
 * publishedSheet to close the sheet. The handlers are remembered per order and courier id.
 */
package ru.ralvotor.courier.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.ralvotor.courier.App
import ru.ralvotor.courier.Courier
import ru.ralvotor.courier.Order

@Composable
fun ColumnScope.OrdersTabSheetContent(
    order: Order,
    courierState: State<Courier?>,
    publishedSheet: MutableState<Order?>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Заказ #${order.id}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(12.dp))
        InfoRow("Забрать", order.pickupShort)
        // The delivery row is skipped when its short address is empty, while pickup, sum, distance
        // and time always appear.
        if (order.deliveryShort.isNotEmpty()) InfoRow("Доставка", order.deliveryShort)
        InfoRow("Сумма", money(order.cost))
        // Formatted to one decimal place with the default locale's separator.
        InfoRow("Расстояние", "%.1f км".format(order.distanceKm))
        // toInt drops any fraction, so 12.9 minutes shows as 12.
        InfoRow("Время", "${order.durationMin.toInt()} мин")
        // Labels are one-based, so orderIndex 0 appears as point 1.
        for (p in order.intermediatePoints) InfoRow("Точка ${p.orderIndex + 1}", Order.shortAddress(p.address))
        Spacer(modifier = Modifier.height(16.dp))
        val courierId: Int? = courierState.value?.id
        // Without a courier id there is no one to respond as, so no swipe button is shown.
        if (courierId != null) {
            val onAccept = remember(order, courierId) {
                suspend {
                    runCatching { App.orders.respond(order.id, courierId, "accepted") }
                        .onFailure { Toast.makeText(App.getContext(), it.message, Toast.LENGTH_LONG).show() }
                    publishedSheet.value = null
                }
            }
            val onDecline = remember(order, courierId) {
                suspend {
                    // A failed decline shows no toast, and the sheet still closes.
                    runCatching { App.orders.respond(order.id, courierId, "declined") }
                    publishedSheet.value = null
                }
            }
            SwipeOrderButton(true, onAccept, onDecline)
        }
        Spacer(modifier = Modifier.height(24.dp))
    }
}
