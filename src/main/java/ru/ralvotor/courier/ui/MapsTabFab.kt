/*
 * Shows a floating button that recentres the osmdroid map held in the caller's shared MapView
 * state. The button's click handler passes the current city and map reference to centerMap, which
 * reads the courier's location at the moment of the click rather than during composition.
 */
package ru.ralvotor.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ru.ralvotor.courier.LocationState
import ru.ralvotor.courier.MapCity

@Composable
internal fun MapsTabFab(city: MapCity?, mapRef: MutableState<MapView?>) {
        FloatingActionButton(onClick = { centerMap(city,mapRef) }) {
            Icon(Icons.Outlined.MyLocation, contentDescription = "Центрировать на курьере")
        }
}

// Centres on the courier's last known location, otherwise on the city centre
private fun centerMap(
    city: MapCity?,
    mapRef: MutableState<MapView?>,
) {
    val loc = LocationState.lastLocation.value
    if (loc != null) {
        // The courier is shown at zoom 15 with a 500 ms animation. If no MapView is attached yet,
        // the safe calls turn the click into a no-op.
        mapRef.value?.controller?.animateTo(GeoPoint(loc.latitude, loc.longitude), 15.0, 500L)
    } else if (city != null) {
        // The city fallback uses a wider zoom of 12. With neither a location nor a city, nothing
        // moves.
        mapRef.value?.controller?.animateTo(
            GeoPoint(city.center.lat, city.center.lon),
            12.0,
            500L,
        )
    }
}
