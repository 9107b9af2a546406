/*
 * Lays out the settings screen as one scrolling list: a header, the online toggle, appearance
 * settings, then account actions. All values and state holders come from the caller and are only
 * passed on, so changes that child items make to the MutableState flags reach whoever owns them.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.ralvotor.courier.R

@Composable
internal fun SettingsScreenContent(
    padding: PaddingValues,
    isOnline: Boolean,
    scope: CoroutineScope,
    togglingOnline: MutableState<Boolean>,
    themeMode: String,
    fontScale: Float,
    navController: NavHostController,
    showSounds: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
    hasPassword: Boolean,
    showLogout: MutableState<Boolean>,
    showDelete: MutableState<Boolean>
) {
    // The caller's padding is applied as a modifier outside the list, while the 16dp content
    // padding scrolls with the items.
    LazyColumn(
        modifier = Modifier
            .padding(padding),
        contentPadding = PaddingValues(16.dp)
    ) {
        item { ScreenHeader(stringResource(R.string.nav_settings)) }
        item { SettingsOnlineItem(isOnline, scope, togglingOnline) }
        item {
            SettingsAppearanceItem(themeMode, fontScale)
        }
        // All account actions sit in one lazy item, so they are composed together.
        item {
            SettingsAccountItems(
                navController = navController,
                showSounds = showSounds,
                showPassword = showPassword,
                hasPassword = hasPassword,
                showLogout = showLogout,
                showDelete = showDelete
            )
        }
    }
}
