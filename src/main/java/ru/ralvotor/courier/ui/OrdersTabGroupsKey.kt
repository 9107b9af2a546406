/*
 * Maps a list index to the key the function gives that group info.
 */
package ru.ralvotor.courier.ui

import ru.ralvotor.courier.OrderGroupInfo

internal class OrdersTabGroupsKey(
    private val key: (OrderGroupInfo) -> Any,
    private val items: List<OrderGroupInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
