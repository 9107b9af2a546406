/*
 * Maps a list index to the content type the function gives that order.
 */
package ru.ralvotor.courier.ui

import ru.ralvotor.courier.Order

internal class OrdersTabOrdersListContentType(
    private val contentType: (Order) -> Any?,
    private val items: List<Order>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
