/*
 * OrderGroupScreen shows one order group. It filters the shared order list to the group's id,
 * loads the group's route once per groupId, and draws it on the OsmMap once both the route and the
 * MapView exist. ChatScreen shows one ChatStore conversation. While visible it registers its key
 * as openChatKey, so incoming messages for it are reloaded rather than notified. It loads the
 * history on entry, scrolls to the newest message when the count changes, and sends trimmed text
 * through ChatStore. Chat errors appear inline under the list, while a failed route request just
 * leaves the map without a route.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import ru.ralvotor.courier.ApiService
import ru.ralvotor.courier.App
import ru.ralvotor.courier.GroupRoute

/** Групповой заказ: общий маршрут группы на карте и её заказы по порядку. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderGroupScreen(groupId: Int, navController: NavHostController) {
    val orders by App.orders.orders.collectAsStateWithLifecycle()
    // The orders list comes from the first element of the result's first component. When no orders
    // match this group, group is null and the list is empty.
    val group = ru.ralvotor.courier.splitOrderGroups(orders.filter { it.groupId == groupId }).first.firstOrNull()
    var route by remember { mutableStateOf<GroupRoute?>(null) }
    var map by remember { mutableStateOf<MapView?>(null) }
    // A failed request leaves route null, so the map gets no line and no distance text is shown.
    LaunchedEffect(groupId) { route = runCatching { ApiService.getGroupRoute(groupId) }.getOrNull() }
    // The effect is keyed on both values because the map and the route arrive independently, and
    // whichever comes second triggers the drawing.
    LaunchedEffect(route, map) { route?.let { r -> map?.drawGroupRoute(r) } }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Группа #$groupId", fontWeight = FontWeight.Bold) }, navigationIcon = { SettingsBackButton(true, navController)() }) },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            OsmMap(Modifier.fillMaxWidth().height(260.dp), onCreate = { map = it })
            // String.format uses the default locale, so 12.345 km shows as 12,3 under a Russian
            // locale. A duration of 37.8 min shows as 37 because toInt truncates.
            route?.let { Text("Маршрут: %.1f км · ~%d мин".format(it.totalDistanceKm, it.totalDurationMin.toInt()), Modifier.padding(16.dp, 12.dp, 16.dp, 0.dp), color = Dc.textSecondary) }
            val list = group?.orders.orEmpty()
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by order id so they keep their state when the list changes. The
                // factory returns an item lambda that is invoked with this scope and the index.
                items(list.size, key = { list[it].id }) { OrdersTabGroupedOrderItem(list, navController)(this, it) }
            }
        }
    }
}

/** Переписка с оператором (orderId == null) или с клиентом заказа. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(chatType: String, orderId: Int?, navController: NavHostController) {
    val scope = rememberCoroutineScope()
    // This matches the key ChatStore stores messages under, so the screen picks its own list out
    // of the shared map.
    val key = App.chat.key(chatType, orderId)
    val all by App.chat.messages.collectAsStateWithLifecycle()
    val messages = all[key].orEmpty()
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // onDispose clears openChatKey only if it still holds this key. That way a newer ChatScreen
    // that has already set its own key is not reset.
    DisposableEffect(key) {
        App.chat.openChatKey = key
        onDispose { if (App.chat.openChatKey == key) App.chat.openChatKey = null }
    }
    // A load failure shows the exception message, and messages already in the store stay visible.
    LaunchedEffect(key) { runCatching { App.chat.load(chatType, orderId) }.onFailure { error = it.message } }
    // The effect is keyed by size, so a new message scrolls to the last item, but marking messages
    // read (same size) does not scroll.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (chatType == "operator") "Чат с оператором" else "Чат с клиентом · заказ #$orderId", fontWeight = FontWeight.Bold) },
                navigationIcon = { SettingsBackButton(true, navController)() },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().imePadding()) {
            LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Message ids must be unique within a chat for these keys, and ChatStore.append
                // drops duplicates by id.
                items(messages.size, key = { messages[it].id }) { i ->
                    val m = messages[i]
                    val mine = m.isMine()
                    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                        Column(
                            Modifier.widthIn(max = 300.dp)
                                .background(if (mine) Dc.blue else Dc.bgSecondary, RoundedCornerShape(16.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            if (!mine && !m.senderName.isNullOrBlank()) Text(m.senderName, fontWeight = FontWeight.SemiBold, color = Dc.textSecondary, style = MaterialTheme.typography.labelMedium)
                            Text(m.text, color = if (mine) Color.White else Dc.textPrimary)
                            // Read status appears only on our own messages, and isRead changes
                            // through ChatStore.handleChatRead.
                            if (mine) Text(if (m.isRead) "Прочитано" else "Отправлено", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = Dc.red) }
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Сообщение") })
                IconButton(
                    onClick = {
                        val t = text.trim()
                        if (t.isNotEmpty()) scope.launch {
                            runCatching { App.chat.send(chatType, t, orderId) }
                                .onSuccess { text = ""; error = null }
                                .onFailure { error = it.message }
                        }
                    },
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = Dc.blue) }
            }
        }
    }
}
