/*
 * Default content-type function that returns null for every item.
 */
package ru.ralvotor.courier.ui

internal object OfflineMapsItemsContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
