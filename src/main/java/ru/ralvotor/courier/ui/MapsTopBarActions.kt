/*
 * Builds the map screen's top-bar actions inside the caller's Row: an info button, an "Офлайн"
 * label with a switch, and an overflow menu. All state arrives as hoisted MutableState objects
 * owned by the caller, and this composable reads and writes them directly. Enabling offline mode
 * is gated on a downloaded map file for the current city. The menu contents are delegated to
 * MapScreensMapsTabDropdown, which receives most of the same shared state.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView
import ru.ralvotor.courier.MapCity
import ru.ralvotor.courier.OfflineMaps
import kotlinx.coroutines.CoroutineScope
import androidx.navigation.NavHostController

@Composable
internal fun RowScope.MapsTopBarActions(
    city: MapCity?,
    infoSheetOpen: MutableState<Boolean>,
    useOffline: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    navController: NavHostController,
    cities: MutableState<List<MapCity>>,
    selectedCity: MutableState<MapCity?>,
    focusedOnCourier: MutableState<Boolean>,
    mapRef: MutableState<MapView?>,
    downloading: MutableState<Boolean>,
    progress: MutableDoubleState,
) {
        // Only sets infoSheetOpen to true. Nothing in this composable resets it.
        IconButton(onClick = { infoSheetOpen.value = true }) {
                    Icon(
                        Icons.Outlined.Info,
                        contentDescription = "Информация о маршруте",
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
                Text(
                    text = "Офлайн",
                    style = MaterialTheme.typography.labelMedium,
                )
                // The switch reflects useOffline and never flips itself. Its position changes only
                // when onCheckedChange writes the new value to useOffline.
                Switch(
                    checked = useOffline.value,
                    onCheckedChange = { newValue ->
                        if (newValue) {
                            // Offline mode can only be enabled once the city's map has been downloaded
                            val hasMap = city != null && OfflineMaps.localFile(city.filename) != null
                            // A null city or a missing local file leaves useOffline false, so the
                            // switch stays off and a toast points the user to the offline-maps
                            // section.
                            if (!hasMap) {
                                DcToast.show("Карта города не загружена. Скачайте её в «Офлайн-картах».", "🗺️")
                            } else {
                                useOffline.value = true
                            }
                        } else {
                            // Switching offline mode off needs no check.
                            useOffline.value = false
                        }
                    },
                )
                Box {
                    IconButton(onClick = { menuOpen.value = true }) {
                        Icon(Icons.Outlined.MoreVert,
                            contentDescription = "Ещё",
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // Visibility is bound to menuOpen. Tapping outside the menu clears it, and the
                    // icon button above sets it.
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        // The arguments are positional, so their order must match the callee's
                        // parameter list exactly. This is especially important for the several
                        // MutableState<Boolean> values, since swapping two of them would still
                        // compile.
                        MapScreensMapsTabDropdown(city,selectedCity,focusedOnCourier,useOffline,mapRef,menuOpen,downloading,progress,cities,scope,navController)
                    }
                }
}
