/*
 * Notification log screen. It collects App.notifications.items, shows an unread counter in the top
 * bar, and renders either an empty state or a lazy list of NotificationRow. Tapping a row marks it
 * read and, when its orderId is numeric, opens that order. The close button removes the entry. The
 * list's item keys and content types come from small wrapper objects built around the current
 * list.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.ralvotor.courier.App
import ru.ralvotor.courier.AppNotification

/** Журнал уведомлений: нажатие отмечает прочитанным и открывает заказ, крестик удаляет. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(navController: NavHostController) {
    val items = App.notifications.items.collectAsStateWithLifecycle()
    // The unread count is recomputed only when the item list changes.
    val unread = remember { derivedStateOf { items.value.count { !it.isRead } } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Уведомления", fontWeight = FontWeight.Bold) },
                navigationIcon = { NotificationsNavIcon(navController)() },
                actions = { NotificationsUnreadActions(unread)(this) },
            )
        },
    ) { padding ->
        val list = items.value
        // For an empty list the empty state is drawn inside the padded Column, and return@Scaffold
        // skips the LazyColumn entirely.
        if (list.isEmpty()) {
            Column(Modifier.padding(padding)) { EmptyState(Icons.Filled.NotificationsNone, "Уведомлений нет", "Новости и события по заказам появятся здесь") }
            return@Scaffold
        }
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys come from each notification's id, so ids must be unique because a LazyColumn
            // rejects duplicate keys. The content type is built from a default that returns null,
            // so every row shares one type.
            items(list.size, key = NotificationsItemsKey({ it.id }, list), contentType = NotificationsItemsContentType(NotificationsItemsContentTypeDefault, list)) {
                NotificationRow(list[it], navController)
            }
        }
    }
}

@Composable
private fun NotificationRow(item: AppNotification, navController: NavHostController) {
    // A new action object is built on every recomposition of the row.
    val markRead = MarkNotificationReadAction(item)
    // The tap marks the item read first, then navigates. "42" opens order/42, while an orderId
    // that is not a number only marks the item read.
    DcCard(Modifier.clickable {
        markRead()
        // Заказ открывается, только если это номер заказа, а не группа.
        item.orderId?.toIntOrNull()?.let { navController.navigate("order/$it") }
    }, padding = 14.dp) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // Unread titles are bold; the weight changes once isRead flips.
                Text(item.title, fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.Bold, color = Dc.textPrimary)
                if (item.body.isNotBlank()) Text(item.body, color = Dc.textSecondary, style = MaterialTheme.typography.bodyMedium)
                Text(
                    SimpleDateFormat("d MMM, HH:mm", Locale("ru")).format(Date(item.receivedAt)),
                    color = Dc.textSecondary, style = MaterialTheme.typography.bodySmall,
                )
            }
            // Removal is a separate button, so it does not trigger the row's mark-read click.
            IconButton(onClick = RemoveNotificationAction(item)) { Icon(Icons.Filled.Close, contentDescription = "Удалить") }
        }
    }
}
