/*
 * Maps a list index to the content type the function gives that group info.
 */
package ru.ralvotor.courier.ui

import ru.ralvotor.courier.OrderGroupInfo

internal class OrdersTabGroupsContentType(
    private val contentType: (OrderGroupInfo) -> Any?,
    private val items: List<OrderGroupInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
