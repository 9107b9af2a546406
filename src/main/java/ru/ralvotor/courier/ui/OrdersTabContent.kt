/*
 * Renders the courier's orders screen body as one of three views picked by the selected tab index:
 * current orders, published orders open for taking, or delivery history. Each view reads the
 * shared state holders passed in, filters the order list for that view, and shows either a
 * placeholder or a LazyColumn of cards. Current and published orders are first split into
 * multi-order groups and single orders, with groups listed before singles. Tapping a published
 * card writes the chosen group or order into a sheet state holder owned by the caller.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.ralvotor.courier.App
import ru.ralvotor.courier.Courier
import ru.ralvotor.courier.Order
import ru.ralvotor.courier.OrderGroupInfo
import ru.ralvotor.courier.splitOrderGroups

@Composable
internal fun BoxScope.OrdersTabContent(
    navController: NavHostController,
    tab: MutableIntState,
    orders: State<List<Order>>,
    filterStatus: MutableState<String>,
    courier: State<Courier?>,
    published: State<List<Order>>,
    publishedGroupSheet: MutableState<OrderGroupInfo?>,
    publishedSheet: MutableState<Order?>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Reading every holder through delegates here means a change to any of them recomposes the
        // whole column, including the view for the selected tab.
        val tabVal by tab
        val ordersState by orders
        val filterStatusVal by filterStatus
        val courierVal by courier
        val freeOrdersState by published

        // Only 0 and 1 are matched; any other index, not just 2, falls through to the history
        // view.
        if (tabVal == 0) {
            // Current orders: everything not yet delivered or cancelled
            val active = ordersState
                .filterByStatusFilter(filterStatusVal)
                .filter { it.status != "delivered" && it.status != "cancelled" }
            // The placeholder appears when nothing survives both the status filter and the
            // exclusion of delivered and cancelled orders.
            if (active.isEmpty()) {
                PullEmptyState(Icons.Filled.Inbox, "Нет текущих заказов", "Заказы в процессе доставки появятся здесь")
            } else {
                val (groups, singles) = splitOrderGroups(active)
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(16.dp)
                ) {
                    // The "g" prefix keeps group keys apart from single-order keys in the same
                    // LazyColumn, where a duplicate key would throw at runtime.
                    items(groups.size, key = { "g" + groups[it].id }) { idx -> OrdersTabGroupsInfoItem(groups, navController)(this, idx) }
                    items(singles.size, key = { singles[it].id }) { idx -> OrdersTabOrdersListOrderItem(singles, navController)(this, idx) }
                }
            }
        } else if (tabVal == 1) {
            // Published orders available to take; shown only while online
            val isOnline = courierVal?.status == "online"
            // Collection runs only while the lifecycle is at least STARTED, so the banner follows
            // balance changes without collecting in the background.
            val balance by App.auth.balanceInfo.collectAsStateWithLifecycle()
            // A null balance yields false here, so no banner is shown until balance info has
            // arrived.
            val zeroBalance = balance?.canReceiveOrders == false
            // Since balance is a delegated property it cannot be smart-cast, which is why the
            // banner call still uses !! after this null check.
            if (zeroBalance && balance != null) {
                LowBalanceBanner(balance!!)
                Spacer(Modifier.height(8.dp))
            }
            // The banner above is drawn whatever the online status, so an offline courier with a
            // low balance sees both the banner and the offline placeholder.
            if (!isOnline) {
                PullEmptyState(Icons.Filled.CloudOff, "Вы офлайн", "Включите онлайн для получения заказов")
            } else if (freeOrdersState.isEmpty()) {
                PullEmptyState(Icons.Filled.Inbox, "Нет доступных заказов", "Ожидание новых заказов...")
            } else {
                val freeFiltered = freeOrdersState.filterByStatusFilter(filterStatusVal)
                val (freeGroups, freeSingles) = splitOrderGroups(freeFiltered)
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(16.dp)
                ) {
                    // The click only stores the tapped group in publishedGroupSheet, and nothing
                    // is changed until the caller reacts to that state.
                    items(freeGroups.size, key = { "g" + freeGroups[it].id }) { idx ->
                        OrderGroupCard(freeGroups[idx]) { publishedGroupSheet.value = freeGroups[idx] }
                    }
                    items(freeSingles.size, key = { freeSingles[it].id }) { idx ->
                        OrdersTabPublishedOrderItem(freeSingles, publishedSheet)(this, idx)
                    }
                }
            }
        } else {
            // History: delivered orders
            val deliveredOrders = ordersState.filter { it.status == "delivered" }
            if (deliveredOrders.isEmpty()) {
                PullEmptyState(Icons.Filled.Inbox, "Нет истории заказов", "Доставленные заказы появятся здесь")
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(16.dp)
                ) {
                    // History skips the status filter and group splitting, so each delivered order
                    // is listed on its own and keyed by its id.
                    items(deliveredOrders.size, key = { deliveredOrders[it].id }) { idx -> OrdersTabOrdersListOrderItem(deliveredOrders, navController)(this, idx) }
                }
            }
        }
    }
}
