/*
 * Small helpers for the orders tab. They cover a status filter, navigation extensions whose route
 * strings match MainScreen's NavHost patterns, an empty state that still allows pull-to-refresh, a
 * low-balance banner that can start and check a top-up, and an icon lookup by name. The banner
 * reads pendingTopup from App.auth to decide whether to offer the payment check.
 */
package ru.ralvotor.courier.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.ralvotor.courier.App
import ru.ralvotor.courier.BalanceInfo
import ru.ralvotor.courier.Order
import ru.ralvotor.courier.OrderGroupInfo

/** Фильтр по статусу из меню панели заказов; "all" — без фильтра. */
fun List<Order>.filterByStatusFilter(status: String): List<Order> =
    if (status == "all") this else filter { it.status == status }

/**
 * Builds "order/{id}", which MainScreen parses back to an Int.
 */
fun NavHostController.openOrder(order: Order) = navigate("order/${order.id}")

/** Из экрана группы: повторное нажатие не кладёт второй экран того же заказа. */
fun NavHostController.openOrderFromGroup(order: Order) = navigate("order/${order.id}") { launchSingleTop = true }

/**
 * Builds "group/{id}" for OrderGroupScreen.
 */
fun NavHostController.openOrderGroup(group: OrderGroupInfo) = navigate("group/${group.id}")

/** Пустое состояние внутри прокручиваемого списка, чтобы работал pull-to-refresh. */
@Composable
fun PullEmptyState(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String) {
    // The single item fills the parent's height, so the empty state stays centred while the list
    // can still take the drag gesture that pull-to-refresh needs.
    LazyColumn(Modifier.fillMaxSize()) {
        item { Box(Modifier.fillParentMaxSize()) { EmptyState(icon, title, subtitle) } }
    }
}

/** Баланс ниже минимума: заказы не приходят, пока баланс не пополнен. */
@Composable
fun LowBalanceBanner(balance: BalanceInfo) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pending by App.auth.pendingTopup.collectAsStateWithLifecycle()
    DcCard(Modifier.padding(horizontal = 16.dp)) {
        DcSectionTitle("Недостаточно средств", Icons.Filled.AccountBalanceWallet)
        Spacer(Modifier.height(6.dp))
        Text("Баланс ${money(balance.balance)}, для получения заказов нужно не меньше ${money(balance.minBalance)}", color = Dc.textSecondary)
        // Only the first provider is used. With no provider, or with top-up disabled, the banner
        // shows text only.
        val provider = balance.providers.firstOrNull()
        if (balance.topupEnabled && provider != null) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    scope.launch {
                        runCatching {
                            // The top-up amount is the shortfall: a balance of 150 with a minimum
                            // of 500 requests 350.
                            val p = App.auth.createTopup(balance.minBalance - balance.balance, provider)
                            // A null confirmationUrl opens nothing. An exception from createTopup
                            // or startActivity ends in the failure toast.
                            p.confirmationUrl?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                        }.onFailure { DcToast.show(it.message ?: "Не удалось создать платёж", "⚠️") }
                    }
                }) { Text("Пополнить", fontWeight = FontWeight.SemiBold) }
                // The button shows only while pendingTopup is non-null. A null result or any
                // status other than "succeeded" reports the payment as not yet paid.
                if (pending != null) OutlinedButton(onClick = {
                    scope.launch {
                        runCatching { App.auth.checkTopup() }
                            .onSuccess { DcToast.show(if (it?.status == "succeeded") "Баланс пополнен" else "Платёж ещё не оплачен", "💳") }
                            .onFailure { DcToast.show(it.message ?: "Не удалось проверить платёж", "⚠️") }
                    }
                }) { Text("Проверить оплату") }
            }
        }
    }
}

/** Иконка по имени из макета. */
@Composable
fun SvgIcon(icon: String) {
    // Only "arrow_left" maps to an icon; any other name is drawn as plain text.
    when (icon) {
        "arrow_left" -> Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        else -> Text(icon)
    }
}
