package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import ru.ralvotor.courier.App
import ru.ralvotor.courier.R

/**
 * Actions slot for the NotificationsScreen top bar.
 *
 * Shows a "mark all as read" button only while [unreadCount] holds a
 * positive unread count.
 */
internal class NotificationsUnreadActions(private val unreadCount: State<Int>) :
    @Composable (RowScope) -> Unit
{
    @Composable
    override fun invoke(scope: RowScope) {
        // A count of zero or below renders nothing. Reading the state here makes this slot
        // reappear or disappear when the count changes.
        if (unreadCount.value <= 0) return
        TextButton(
            onClick = { App.notifications.markAllAsRead() },
            content = { Text(stringResource(id = R.string.screen_notifications_mark_all_read)) },
        )
    }
}
