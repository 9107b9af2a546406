package ru.ralvotor.courier.ui

import ru.ralvotor.courier.App
import ru.ralvotor.courier.AppNotification

/**
 * Callback that removes a single notification from the list.
 */
internal class RemoveNotificationAction(private val item: AppNotification) : () -> Unit {
    override fun invoke() {
        // Removal is by id. No other field of item is read.
        App.notifications.remove(item.id)
    }
}
