/*
 * Compose pieces of the settings screen: a header, an accept-orders card, an appearance card and
 * an account card. The appearance card writes theme and font scale straight to App.settings, and
 * it shows a new choice only when the caller passes the new values back in. The account rows
 * change nothing themselves. They either set a MutableState flag owned by the caller or navigate
 * to a fixed route. SettingsRow and SoundOptionRow are full-width clickable rows shared by these
 * lists and by the sound picker.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.ralvotor.courier.App
import ru.ralvotor.courier.AppSettings

/** Заголовок экрана над списком. */
@Composable
fun ScreenHeader(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        color = Dc.textPrimary,
        modifier = Modifier.padding(bottom = 16.dp),
    )
}

/** Карточка «Приём заказов» с переключателем онлайн/офлайн. */
@Composable
internal fun SettingsOnlineItem(isOnline: Boolean, scope: CoroutineScope, togglingOnline: MutableState<Boolean>) {
    DcCard(Modifier.padding(bottom = 16.dp)) {
        // Builds a SettingsOnlineRow from the three arguments and calls its invoke inside the
        // card's content. The with block makes that instance the receiver of the call.
        with(SettingsOnlineRow(isOnline, scope, togglingOnline)) { invoke() }
    }
}

/** Оформление: тема и масштаб шрифта (0.85…1.3, как в AppSettings). */
@Composable
internal fun SettingsAppearanceItem(themeMode: String, fontScale: Float) {
    DcCard(Modifier.padding(bottom = 16.dp)) {
        DcSectionTitle("Оформление", Icons.Filled.Palette)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair is the stored mode string and its label. A chip counts as selected only by
            // comparing against the themeMode parameter, so a click becomes visible once the
            // caller recomposes with the saved mode.
            listOf("system" to "Системная", "light" to "Светлая", "dark" to "Тёмная").forEach { (mode, label) ->
                FilterChip(
                    selected = themeMode == mode,
                    onClick = { App.settings.setThemeMode(mode) },
                    label = { Text(label) },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Saved when the drag ends: a new scale changes the density, which would end the drag.
        var scale by remember(fontScale) { mutableFloatStateOf(fontScale) }
        // The label follows the local drag value rather than the saved one. toInt truncates, so a
        // scale of 1.0 reads as 100%.
        Text("Размер шрифта: ${(scale * 100).toInt()}%", color = Dc.textSecondary)
        // Only onValueChangeFinished writes to App.settings. valueRange keeps the stored value
        // inside 0.85…1.3. Because the remembered state is keyed on fontScale, a scale changed
        // elsewhere resets the local value.
        Slider(value = scale, onValueChange = { scale = it }, onValueChangeFinished = { App.settings.setFontScale(scale) }, valueRange = 0.85f..1.3f)
    }
}

/** Пункты аккаунта: звуки, пароль, чат с оператором, офлайн-карты, выход и удаление. */
@Composable
internal fun SettingsAccountItems(
    navController: NavHostController,
    showSounds: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
    hasPassword: Boolean,
    showLogout: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    DcCard(padding = 8.dp) {
        // The subtitle is the title of the current order sound. It is collected with the
        // lifecycle, so it updates while the card is shown.
        SettingsRow(Icons.Filled.MusicNote, "Звуки уведомлений", AppSettings.soundTitle(App.settings.orderSoundId.collectAsStateWithLifecycle().value)) { showSounds.value = true }
        // Both titles set the same flag; hasPassword only picks the wording.
        SettingsRow(Icons.Filled.Lock, if (hasPassword) "Сменить пароль" else "Создать пароль") { showPassword.value = true }
        // The route strings here and on the next line must match destinations registered in the
        // navigation graph, or navigate fails.
        SettingsRow(Icons.AutoMirrored.Filled.Chat, "Чат с оператором") { navController.navigate("chat/operator") }
        SettingsRow(Icons.Filled.Map, "Офлайн-карты") { navController.navigate("offline_maps") }
        // This row and the next only raise the caller's flag. Nothing is logged out or deleted
        // here. The red tint also turns their titles red in SettingsRow.
        SettingsRow(Icons.AutoMirrored.Filled.Logout, "Выйти", tint = Dc.red) { showLogout.value = true }
        SettingsRow(Icons.Filled.DeleteForever, "Удалить аккаунт", tint = Dc.red) { showDelete.value = true }
    }
}

/**
 * One row: a leading icon, a title with an optional grey value line, and a trailing arrow. The
 * whole row is the click target, and the 12 dp padding is applied after clickable, so it lies
 * inside the touch area.
 */
@Composable
private fun SettingsRow(icon: ImageVector, title: String, value: String? = null, tint: Color = Dc.blue, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = tint)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left over, which pushes the arrow to the
        // row's end.
        Column(Modifier.weight(1f)) {
            // The title turns red only when the tint equals Dc.red exactly. Any other tint leaves
            // the title in the primary colour.
            Text(title, color = if (tint == Dc.red) tint else Dc.textPrimary, fontWeight = FontWeight.Medium)
            if (value != null) Text(value, color = Dc.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Dc.textSecondary)
    }
}

/** Строка выбора звука: отметка у выбранного. */
@Composable
fun SoundOptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button and the row share one onClick, so a tap on either selects the option.
        // The caller decides what selected means.
        androidx.compose.material3.RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(8.dp))
        // The chosen option's label is also drawn semibold.
        Text(label, color = Dc.textPrimary, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
