package ru.ralvotor.courier.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Navigation icon for the NotificationsScreen top bar. A click pops the back stack.
 */
internal class NotificationsNavIcon(private val navController: NavHostController) :
    @Composable () -> Unit
{
    @Composable
    override fun invoke() {
        // When nothing is left to pop, popBackStack returns false and no screen changes.
        IconButton(
            onClick = { navController.popBackStack() },
            content = { SvgIcon(icon = "arrow_left") },
        )
    }
}
