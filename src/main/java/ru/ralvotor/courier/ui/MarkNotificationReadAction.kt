package ru.ralvotor.courier.ui

import ru.ralvotor.courier.App
import ru.ralvotor.courier.AppNotification

/**
 * Callback that marks a single notification in the list as read.
 */
internal class MarkNotificationReadAction(private val item: AppNotification) : () -> Unit {
    override fun invoke() {
        // Only the id reaches the store. No other field of item is read.
        App.notifications.markAsRead(item.id)
    }
}
