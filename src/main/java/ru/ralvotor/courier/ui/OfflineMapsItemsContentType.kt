/*
 * Maps a list index to the content type of the city at that index.
 */
package ru.ralvotor.courier.ui

import ru.ralvotor.courier.MapCity

internal class OfflineMapsItemsContentType(
    private val contentType: ((MapCity) -> Any?),
    private val items: List<MapCity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
