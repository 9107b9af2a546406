/*
 * Renders the group info at a lazy-list index as an OrderGroupCard; a click calls openOrderGroup
 * with it, and an index outside items throws.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ru.ralvotor.courier.OrderGroupInfo

internal class OrdersTabGroupsInfoItem(
    private val items: List<OrderGroupInfo>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        OrderGroupCard(info) { navController.openOrderGroup(info) }
    }
}
