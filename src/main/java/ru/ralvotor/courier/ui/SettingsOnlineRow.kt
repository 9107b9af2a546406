/*
 * Draws the order-intake row in settings: a text column describing the current online status,
 * followed by either a small spinner or a switch. Tapping the switch sets the shared toggling
 * flag, then launches a coroutine on the given scope. That coroutine asks App.auth.updateStatus
 * for the opposite of isOnline and clears the flag once the call returns. While the flag is set,
 * the spinner replaces the switch, so the row shows a request is pending.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralvotor.courier.App

internal class SettingsOnlineRow(
    private val isOnline: Boolean,
    private val scope: CoroutineScope,
    private val togglingOnlineState: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the texts all the width the switch or spinner leaves, pushing the
            // control to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    "Приём заказов",
                    fontWeight = FontWeight.SemiBold,
                    color = Dc.textPrimary,
                )
                Text(
                    if (isOnline) "Вы онлайн — получаете новые заказы"
                    else "Вы офлайн — новые заказы не приходят",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (togglingOnlineState.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Switch(
                    checked = isOnline,
                    onCheckedChange = {
                        // Ignore taps while a status change is still in flight
                        if (!togglingOnlineState.value) {
                            togglingOnlineState.value = true
                            scope.launch {
                                // The target comes from the isOnline captured at construction, not
                                // from the switch's checked argument; for example, isOnline true
                                // sends "offline".
                                val newStatus = if (isOnline) "offline" else "online"
                                App.auth.updateStatus(newStatus)
                                // The switch's position only changes when the row is rebuilt with
                                // a new isOnline; this line just swaps the spinner back for the
                                // switch.
                                togglingOnlineState.value = false
                            }
                        }
                    },
                )
            }
        }
    }
}
