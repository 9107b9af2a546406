/*
 * Shows a right-aligned column of two floating buttons over a map: one recenters the map on the
 * current location, the other opens a dropdown of external navigation apps that route to the
 * destination. State is shared with the caller. The location is read, mapRef moves the camera, and
 * navMenuOpen controls the dropdown and is cleared after each launch attempt. Only the
 * destination's point is used.
 */
package ru.ralvotor.courier.ui

import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ru.ralvotor.courier.App

internal class MapsNavigationScreenContent(
	private val location: State<Location?>,
	private val mapRef: MutableState<MapView?>,
	private val navMenuOpen: MutableState<Boolean>,
	private val destination: Triple<GeoPoint, String, String>
) : @Composable () -> Unit {

	@Composable
	override
	fun invoke(
	) {
		// Recentering does nothing while the location or map is null; otherwise it animates to
		// zoom 16 over 400 ms.
		Column(
			verticalArrangement = Arrangement.spacedBy(10.dp),
			horizontalAlignment = Alignment.End,
			content =
				{
					FloatingActionButton(
						content = ComposableSingletonsMapScreens.myLocationIcon,
						onClick =
							{
								location.value?.let { location ->
									mapRef.value?.controller?.animateTo(GeoPoint(location.latitude, location.longitude), 16.0, 400L)
								}
							}
					)
					Box(
						contentAlignment = Alignment.TopStart,
						content =
							{
								FloatingActionButton(
									onClick =
										{
											navMenuOpen.value = true
										},
									content = ComposableSingletonsMapScreens.navigatorIcon,
								)

								val point = destination.first

								DropdownMenu(expanded = navMenuOpen.value, onDismissRequest = { navMenuOpen.value = false }) {
									val currentLocation = location.value
									// Keyed on currentLocation as well as point, since this
									// handler bakes the start position into its URI; the other
									// handlers use only point.
									val onYandexMapsClick = remember(currentLocation, point) {
										fun open(s: String) {
											// The app context is not an activity, so
											// FLAG_ACTIVITY_NEW_TASK is required; any failure,
											// such as no app handling the scheme, is swallowed,
											// and the menu still closes.
											try { App.getContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Throwable) { }
											navMenuOpen.value = false
										}
										fun(): Unit = run {
											// Route start is the current position, if known
											val startAddr = currentLocation?.let { loc -> "${loc.latitude},${loc.longitude}~" } ?: ""
											// Example: from 55.75,37.61 to 55.70,37.50 gives
											// rtext=55.75,37.61~55.70,37.50; with no location,
											// rtext holds only the destination.
											val scheme = "yandexmaps://maps.yandex.ru/?rtext=${startAddr}${point.latitude},${point.longitude}&rtt=auto"
											open(scheme)
										}
									}
									DropdownMenuItem(text = ComposableSingletonsMapScreens.yandexMapsText,
										onClick = onYandexMapsClick
									)

									val onYandexNavigatorClick = remember(point) {
										fun open(s: String) {
											try { App.getContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Throwable) { }
											navMenuOpen.value = false
										}
										// Only the destination is passed, with no start point.
										fun(): Unit = open("yandexnavi://build_route_on_map?lat_to=${point.latitude}&lon_to=${point.longitude}")
									}
									DropdownMenuItem(
										text = ComposableSingletonsMapScreens.yandexNavigatorText,
										onClick = onYandexNavigatorClick
									)

									val onGoogleClick = remember(point) {
										fun open(s: String) {
											try { App.getContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Throwable) { }
											navMenuOpen.value = false
										}
										fun(): Unit = open("google.navigation:q=${point.latitude},${point.longitude}&mode=d")
									}
									DropdownMenuItem(
										text = ComposableSingletonsMapScreens.googleMapsText,
										onClick = onGoogleClick
									)

									val onGisClick = remember(point) {
										fun open(s: String) {
											try { App.getContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Throwable) { }
											navMenuOpen.value = false
										}
										// This URI puts longitude before latitude, the reverse of
										// the other three.
										fun(): Unit = open("dgis://2gis.ru/routeSearch/rsType/car/to/${point.longitude},${point.latitude}")
									}
									DropdownMenuItem(
										text = ComposableSingletonsMapScreens.twoGisText,
										onClick = onGisClick
									)
								}
							}
					)
				}
		)
	}
}
