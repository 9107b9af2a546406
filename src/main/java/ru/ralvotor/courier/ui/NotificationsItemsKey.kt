package ru.ralvotor.courier.ui

import ru.ralvotor.courier.AppNotification

/**
 * Maps a list index to the key that [key] gives for the item at that index.
 */
class NotificationsItemsKey(
    private val key: (AppNotification) -> Any,
    private val items: List<AppNotification>
) : (Int) -> Any {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
