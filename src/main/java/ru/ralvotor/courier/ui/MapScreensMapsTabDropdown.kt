/*
 * Renders the map screen's overflow menu inside a dropdown column: a list of known cities, a
 * download-or-delete action for the current city, and a link to the offline maps screen. All state
 * lives in MutableState holders owned by the caller, and each click writes into them (selected
 * city, focus flag, offline flag, open flag, download progress) instead of returning anything. A
 * map counts as stored locally when OfflineMaps.localFile returns non-null, and this is rechecked
 * on every recomposition. Downloads run in the caller's coroutine scope and report progress
 * through the shared progress state.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ru.ralvotor.courier.MapCity
import ru.ralvotor.courier.OfflineMaps

/**
 * ⋮-меню экрана карт: список доступных карт, скачивание или удаление
 * текущей карты и переход к общему списку.
 */
@Composable
internal fun ColumnScope.MapScreensMapsTabDropdown(
    city: MapCity?,
    selectedCity: MutableState<MapCity?>,
    focusedOnCourier: MutableState<Boolean>,
    useOffline: MutableState<Boolean>,
    mapRef: MutableState<MapView?>,
    menuOpen: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    progress: MutableDoubleState,
    cities: MutableState<List<MapCity>>,
    scope: CoroutineScope,
    navController: NavHostController,
) {
    // Доступные карты; текущая отмечена, скачанные помечены справа.
    if (cities.value.isNotEmpty()) {
        // The header and the city list are shown only when at least one city is known.
        Text(
            "Доступные карты", Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Dc.textSecondary,
            style = MaterialTheme.typography.labelMedium
        )
        cities.value.forEach { c ->
            val isCur = c.filename == city?.filename
            // Computed once per composition for the icon; the click handler calls localFile again
            // so it sees the state at click time.
            val hasLocal = OfflineMaps.localFile(c.filename) != null
            // A click selects the city and turns courier focus on. It drops offline mode if the
            // city has no local file, animates the map to the city centre at zoom 12 over 500 ms
            // (skipped while the map view is null) and closes the menu.
            DropdownMenuItem(
                text = {
                    Column {
                        Text(
                            if (isCur) "✓ ${c.name}" else c.name,
                            fontWeight = if (isCur) FontWeight.Bold else FontWeight.Normal
                        )
                        // Only the current city gets this hint line.
                        if (isCur) Text(
                            "выбрана → маршрут и поиск пойдут по ней",
                            style = MaterialTheme.typography.labelSmall,
                            color = Dc.textSecondary
                        )
                    }
                },
                onClick = {
                    selectedCity.value = c
                    focusedOnCourier.value = true
                    if (OfflineMaps.localFile(c.filename) == null) useOffline.value = false
                    mapRef.value?.controller?.animateTo(GeoPoint(c.center.lat, c.center.lon), 12.0, 500L)
                    menuOpen.value = false
                },
                leadingIcon = { Text(if (isCur) "★" else "📁") },
                trailingIcon = if (hasLocal) ({ Text("📴") }) else null
            )
        }
        HorizontalDivider()
    }
    // Скачивание/удаление только для текущей карты.
    val curLocal = city?.let { OfflineMaps.localFile(it.filename) } != null
    // Hidden while a download is running, so a second download of the same map cannot be started
    // from here.
    if (city != null && !curLocal && !downloading.value) {
        DropdownMenuItem(
            text = { Text("📥 Скачать карту " + city.name) },
            onClick = {
                menuOpen.value = false
                downloading.value = true
                scope.launch {
                    try {
                        OfflineMaps.download(city.filename, city.nameEn, onProgress = { progress.value = it })
                    } finally {
                        // The finally block clears the flag even when download throws, so the
                        // entry comes back. The exception itself still reaches the scope.
                        downloading.value = false
                    }
                }
            },
            leadingIcon = { Text("📥") }
        )
    }
    // curLocal can only be true when city is non-null, because the let yields null for a null
    // city. The safe calls below are there only for the compiler.
    if (curLocal) {
        DropdownMenuItem(
            text = { Text("🗑 Удалить карту " + city?.name) },
            onClick = {
                city?.let { OfflineMaps.delete(it.filename) }
                useOffline.value = false
                menuOpen.value = false
            },
            leadingIcon = { Text("🗑") }
        )
    }
    HorizontalDivider()
    // Closes the menu first, then navigates by the route string "offline_maps".
    DropdownMenuItem(
        text = { Text("📶 Все карты / скачать другие") },
        onClick = { menuOpen.value = false; navController.navigate("offline_maps") },
        leadingIcon = { Text("📶") }
    )
}
