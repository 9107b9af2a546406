/*
 * Renders the order at a lazy-list index as an OrderCard; a click calls openOrder with it, and an
 * index outside items throws.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ru.ralvotor.courier.Order

internal class OrdersTabOrdersListOrderItem(
    private val items: List<Order>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        OrderCard(order) { navController.openOrder(order) }
    }
}
