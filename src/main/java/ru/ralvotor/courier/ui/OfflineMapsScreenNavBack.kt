/*
 * Back-arrow button that pops the current destination off the navigation back stack when tapped.
 */
package ru.ralvotor.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
@Suppress("FunctionName")
internal fun OfflineMapsScreenNavBack(navController: NavHostController) {
    // The Boolean from popBackStack is ignored, so a tap with nothing to pop has no effect.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
