/*
 * Optional back arrow for the settings screen: when showBack is false nothing is emitted,
 * otherwise an icon button pops the navigation back stack.
 */
package ru.ralvotor.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class SettingsBackButton(
    private val showBack: Boolean,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke() {
        if (showBack) {
            IconButton(onClick = { navController.popBackStack() }) {
                // The auto-mirrored icon flips in right-to-left layouts, and the content
                // description gives screen readers a label.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                )
            }
        }
    }
}
