/*
 * Maps a list index to the key the function gives that order.
 */
package ru.ralvotor.courier.ui

import ru.ralvotor.courier.Order

internal class OrdersTabOrdersListKey(
    private val key: (Order) -> Any,
    private val items: List<Order>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
