/*
 * Builds a lazy-list item with a looping-alarm switch row and a sound test button. The switch
 * keeps no local state: it shows the alarm argument and writes changes to App.settings, so it only
 * flips when the caller recomposes with the stored value.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.ralvotor.courier.App
import ru.ralvotor.courier.Notifier

// Looping-alarm toggle and test-sound button shown in the notification sounds sheet.
internal fun AlarmSoundItem(alarm: Boolean): @Composable LazyItemScope.() -> Unit = {
	Spacer(Modifier.height(20.dp))
	Row(
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically
	) {
		// Weight 1f gives the text column all leftover width, which pushes the switch to the end
		// of the row.
		Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
			Text("Зацикленный сигнал", color = Dc.textPrimary, fontWeight = FontWeight.SemiBold)
			Text(
				"Звук повторяется, пока вы не ответите на заказ",
				style = MaterialTheme.typography.bodySmall,
				color = MaterialTheme.colorScheme.onSurfaceVariant
			)
		}
		Switch(
			checked = alarm,
			onCheckedChange = { App.settings.setAlarmForIncoming(it) }
		)
	}
	Spacer(Modifier.height(20.dp))
	OutlinedButton(
		{ Notifier.showNewOrderNotification("0", "Проверка звука уведомления") },
		Modifier.fillMaxWidth()
	) {
		// The button posts a real new-order notification with fixed arguments, so it plays the
		// sound that is currently configured.
		Text("Проверить звук уведомления")
	}
}
