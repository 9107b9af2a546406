package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import ru.ralvotor.courier.ApiService
import ru.ralvotor.courier.App
import ru.ralvotor.courier.AppSettings
import ru.ralvotor.courier.Order
import ru.ralvotor.courier.OrderGroupInfo
import ru.ralvotor.courier.PendingNavigation

/** Корень приложения: тема, вход или основной экран, входящий заказ, тосты, обновление. */
@Composable
fun CourierRoot() {
    val themeMode by App.settings.themeMode.collectAsStateWithLifecycle()
    val fontScale by App.settings.fontScale.collectAsStateWithLifecycle()
    val isInitialized by App.auth.isInitialized.collectAsStateWithLifecycle()
    val isAuthenticated by App.auth.isAuthenticated.collectAsStateWithLifecycle()
    val incoming by App.notifications.incoming.collectAsStateWithLifecycle()
    var update by remember { mutableStateOf<AppUpdateInfo?>(null) }

    LaunchedEffect(Unit) { App.auth.checkAuth() }
    LaunchedEffect(Unit) {
        val info = runCatching { ApiService.checkAppVersion() }.getOrNull() ?: return@LaunchedEffect
        val latest = info.android.current_version
        if (isNewerVersion(latest, appInstalledVersion())) {
            update = AppUpdateInfo(latest, info.update_required, info.android.store_url_android)
        }
    }
    LaunchedEffect(isAuthenticated) {
        if (!isAuthenticated) return@LaunchedEffect
        ApiService.token?.let { App.ws.connect(it) }
        App.orders.loadOrders()
        App.orders.loadPublished()
        App.auth.loadBalance()
    }

    DcTheme(themeMode, fontScale) {
        Surface(Modifier.fillMaxSize(), color = Dc.bgPrimary) {
            when {
                !isInitialized -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                !isAuthenticated -> LoginScreen()
                else -> MainScreen()
            }
            incoming?.let { IncomingOrderOverlay(it) }
            DcToastHost()
            update?.let { UpdateDialog(it) { update = null } }
        }
    }
}

@Composable
fun MainScreen() {
    val navController = rememberNavController()
    val target by PendingNavigation.target.collectAsStateWithLifecycle()
    LaunchedEffect(target) {
        val route = target ?: return@LaunchedEffect
        PendingNavigation.target.value = null
        navController.navigate(route)
    }
    NavHost(navController, startDestination = "main") {
        composable("main") { MainTabs(navController) }
        composable("order/{id}") { OrderDetailScreen(it.arguments?.getString("id")!!.toInt(), navController) }
        composable("nav/{id}") { MapsNavigationScreen(it.arguments?.getString("id")!!.toInt(), navController) }
        composable("offline_maps") { OfflineMapsScreen(navController) }
    }
}

@Composable
private fun MainTabs(navController: NavHostController) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                listOf(
                    Triple("Заказы", Icons.AutoMirrored.Filled.List, 0),
                    Triple("Карта", Icons.Filled.Map, 1),
                    Triple("Настройки", Icons.Filled.Settings, 2),
                ).forEach { (label, icon, i) ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(icon, null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(bottom = padding.calculateBottomPadding())) {
            when (tab) {
                0 -> OrdersTab(navController)
                1 -> MapsTab(navController)
                else -> SettingsScreen(navController)
            }
        }
    }
}

/** Фильтры текущих заказов: "all" и активные статусы. */
private val STATUS_FILTERS = listOf("all" to "Все") +
    listOf("created", "assigned", "accepted", "arrived", "picked_up").map { it to Order.STATUS_LABELS.getValue(it) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersTab(navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val orders = App.orders.orders.collectAsStateWithLifecycle()
    val published = App.orders.publishedOrders.collectAsStateWithLifecycle()
    val courier = App.auth.courier.collectAsStateWithLifecycle()
    val isLoading by App.orders.isLoading.collectAsStateWithLifecycle()
    val themeMode = App.settings.themeMode.collectAsStateWithLifecycle()
    val isConnected = App.ws.isConnected.collectAsStateWithLifecycle()
    val notifications = App.notifications.items.collectAsStateWithLifecycle()
    val notifUnread = remember { derivedStateOf { notifications.value.count { !it.isRead } } }
    val filterMenuOpen = remember { mutableStateOf(false) }
    val filterStatus = rememberSaveable { mutableStateOf("all") }
    val publishedSheet = remember { mutableStateOf<Order?>(null) }
    val publishedGroupSheet = remember { mutableStateOf<OrderGroupInfo?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Заказы", fontWeight = FontWeight.Bold) },
                actions = { OrdersTabTopBarActions(themeMode, navController, isConnected, filterMenuOpen, STATUS_FILTERS, filterStatus, notifUnread) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            TabRow(selectedTabIndex = tab.intValue) {
                listOf("Текущие", "Доступные", "История").forEachIndexed { i, title ->
                    Tab(selected = tab.intValue == i, onClick = { tab.intValue = i }, text = { Text(title) })
                }
            }
            PullToRefreshBox(
                isRefreshing = isLoading,
                onRefresh = { scope.launch { App.orders.loadOrders(); App.orders.loadPublished(); App.auth.loadBalance() } },
                modifier = Modifier.fillMaxSize(),
            ) {
                OrdersTabContent(navController, tab, orders, filterStatus, courier, published, publishedGroupSheet, publishedSheet)
            }
        }
    }
    publishedSheet.value?.let { order ->
        ModalBottomSheet(onDismissRequest = { publishedSheet.value = null }) { OrdersTabSheetContent(order, courier, publishedSheet) }
    }
    publishedGroupSheet.value?.let { group ->
        ModalBottomSheet(onDismissRequest = { publishedGroupSheet.value = null }) {
            Column(Modifier.padding(20.dp)) {
                Text("Группа #${group.id}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                InfoRow("Заказов", group.count.toString())
                InfoRow("Сумма", money(group.totalCost))
                InfoRow("Расстояние", "%.1f км".format(group.totalDistanceKm))
                group.orders.forEach { InfoRow("Заказ #${it.id}", it.pickupShort) }
                Spacer(Modifier.height(16.dp))
            }
            courier.value?.id?.let { courierId ->
                SwipeOrderButton(true, AcceptGroupAction(this, group, courierId, publishedGroupSheet), ClearGroupSheetAction(publishedGroupSheet))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(navController: NavHostController) {
    val scope = rememberCoroutineScope()
    val courier by App.auth.courier.collectAsStateWithLifecycle()
    val themeMode by App.settings.themeMode.collectAsStateWithLifecycle()
    val fontScale by App.settings.fontScale.collectAsStateWithLifecycle()
    val orderSound by App.settings.orderSoundId.collectAsStateWithLifecycle()
    val chatSound by App.settings.chatSoundId.collectAsStateWithLifecycle()
    val alarm by App.settings.alarmForIncoming.collectAsStateWithLifecycle()
    val togglingOnline = remember { mutableStateOf(false) }
    val showSounds = remember { mutableStateOf(false) }
    val showPassword = remember { mutableStateOf(false) }
    val showLogout = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val hasPassword = courier?.hasPassword == true

    Scaffold { padding ->
        SettingsScreenContent(
            padding, courier?.status == "online", scope, togglingOnline, themeMode, fontScale, navController,
            showSounds, showPassword, hasPassword, showLogout, showDelete,
        )
    }
    if (showSounds.value) {
        val options = AppSettings.SOUND_OPTIONS
        ModalBottomSheet(onDismissRequest = { showSounds.value = false }) {
            LazyColumn(Modifier.padding(horizontal = 20.dp)) {
                item { DcSectionTitle("Новый заказ") }
                items(options.size, key = { "o" + options[it].first }) { OrderSoundItemContent(options, orderSound)(this, it) }
                item { Spacer(Modifier.height(16.dp)); DcSectionTitle("Сообщения чата") }
                items(options.size, key = { "c" + options[it].first }) { ChatSoundItemContent(options, chatSound)(this, it) }
                item(content = AlarmSoundItem(alarm))
            }
        }
    }
    if (showPassword.value) {
        val password = remember { mutableStateOf("") }
        val saving = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf("") }
        val save = remember { SetPasswordSaveAction(password, saving, error, hasPassword) { showPassword.value = false } }
        AlertDialog(
            onDismissRequest = { showPassword.value = false },
            title = { Text(if (hasPassword) "Сменить пароль" else "Создать пароль") },
            text = {
                Column {
                    OutlinedTextField(
                        value = password.value, onValueChange = { password.value = it }, label = { Text("Новый пароль") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true,
                    )
                    if (error.value.isNotEmpty()) Text(error.value, color = Dc.red)
                }
            },
            confirmButton = {
                TextButton(onClick = { saving.value = true; scope.launch { save.save() } }, enabled = !saving.value) {
                    with(SetPasswordSaveButtonText(saving)) { invoke() }
                }
            },
            dismissButton = { TextButton(onClick = { showPassword.value = false }) { Text("Отмена") } },
        )
    }
    if (showLogout.value) {
        AlertDialog(
            onDismissRequest = { showLogout.value = false },
            title = { Text("Выйти из аккаунта?") },
            confirmButton = { TextButton(onClick = { showLogout.value = false; App.auth.logout() }) { Text("Выйти") } },
            dismissButton = { TextButton(onClick = { showLogout.value = false }) { Text("Отмена") } },
        )
    }
    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            title = { Text("Удалить аккаунт?") },
            text = { Text("Аккаунт будет деактивирован, вход станет невозможен.") },
            confirmButton = {
                TextButton(onClick = { showDelete.value = false; scope.launch { SettingsDeleteAccount.invoke(scope) } }) { Text("Удалить", color = Dc.red) }
            },
            dismissButton = { TextButton(onClick = { showDelete.value = false }) { Text("Отмена") } },
        )
    }
}
