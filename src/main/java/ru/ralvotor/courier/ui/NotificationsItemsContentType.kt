package ru.ralvotor.courier.ui

import ru.ralvotor.courier.AppNotification

/**
 * Maps a list index to the content type that [contentType] gives for the item
 * at that index.
 */
class NotificationsItemsContentType(
    private val contentType: (AppNotification) -> Any?,
    private val items: List<AppNotification>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws. A null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
