/*
 * Renders the order at a lazy-list index as an OrderCard passed true; a click stores it in
 * publishedSheet, so composables reading that state recompose.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.ralvotor.courier.Order

internal class OrdersTabPublishedOrderItem(
    private val items: List<Order>,
    private val publishedSheet: MutableState<Order?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        OrderCard(order, true) { publishedSheet.value = order }
    }
}
