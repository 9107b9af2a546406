/*
 * Renders the orders tab's top-bar actions: an offline marker, a status-filter dropdown, a
 * theme-cycling button and a notifications button with an unread badge. Caller-owned state is
 * passed in, and only the filter menu's open flag and the selected status are written here.
 * Connection, theme mode and unread count are only read. Theme changes go to App.settings rather
 * than to themeMode, so the theme icon changes only when the caller's themeMode state changes.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.ralvotor.courier.App

@Composable
fun RowScope.OrdersTabTopBarActions(
    themeMode: State<String>,
    navController: NavHostController,
    isConnected: State<Boolean>,
    filterMenuOpen: MutableState<Boolean>,
    statusFilters: List<Pair<String, String>>,
    filterStatus: MutableState<String>,
    notifUnread: State<Int>,
) {
    // The icon appears only while disconnected and has no contentDescription, so screen readers
    // skip it.
    if (!isConnected.value) {
        Icon(
            Icons.Filled.WifiOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }
    // Wrapping the button and menu in one Box anchors the dropdown to the filter button.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { filterMenuOpen.value = true },) {
            Icon(
                Icons.Filled.FilterList,
                contentDescription = "Фильтр",
                tint = DcTeal,
            )
        }
        DropdownMenu(
            expanded = filterMenuOpen.value,
            onDismissRequest = { filterMenuOpen.value = false },
        ) {
            // Each pair is (key, label): the key is stored in filterStatus and the label is shown.
            // The matching entry is bolded, and duplicate keys would bold every match. Picking an
            // entry also closes the menu.
            statusFilters.forEach { (key, label) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            label,
                            fontWeight = if (filterStatus.value == key) FontWeight.Bold else FontWeight.Normal,
                        )
                    },
                    onClick = { filterStatus.value = key; filterMenuOpen.value = false },
                )
            }
        }
    }
    // Cycles system → dark → light → system, and any unrecognised value falls back to "system".
    // For example, "dark" gives next = "light" and the toast "Тема: Светлая".
    IconButton(
        onClick = {
            val next = when (themeMode.value) {
                "system" -> "dark"
                "dark" -> "light"
                else -> "system"
            }
            App.settings.setThemeMode(next)
            val nextLabel = when (next) {
                "light" -> "Светлая"
                "dark" -> "Тёмная"
                else -> "Системная"
            }
            DcToast.show("Тема: $nextLabel", "🎨")
        },
    ) {
        // Shows the current mode, not the one a tap will switch to.
        Icon(
            imageVector = when (themeMode.value) {
                "light" -> Icons.Filled.LightMode
                "dark" -> Icons.Filled.DarkMode
                else -> Icons.Filled.BrightnessAuto
            },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
    IconButton(
        onClick = { navController.navigate("notifications") },
    ) {
        BadgedBox(
            badge = {
                if (notifUnread.value > 0) {
                    // The badge shows the raw count only when it is above zero.
                    Badge { Text("${notifUnread.value}") }
                }
            },
        ) {
            Icon(
                Icons.Filled.Notifications,
                contentDescription = "Уведомления",
                tint = DcTeal,
            )
        }
    }
}
