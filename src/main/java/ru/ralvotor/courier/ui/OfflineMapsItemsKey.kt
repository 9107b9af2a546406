/*
 * Maps a list index to the key of the city at that index.
 */
package ru.ralvotor.courier.ui

import ru.ralvotor.courier.MapCity

internal class OfflineMapsItemsKey(
    private val key: ((MapCity) -> Any),
    private val items: List<MapCity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
