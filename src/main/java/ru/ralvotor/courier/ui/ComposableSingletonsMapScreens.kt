/*
 * Holds composable lambdas, built once when the object loads, that draw the location and
 * navigation icons and the map-app labels, so every screen reuses the same instances.
 */
package ru.ralvotor.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMapScreens {
  @JvmField
  internal var myLocationIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MyLocation, contentDescription = "Моё местоположение")
  }

  /**
   * Accessibility services read this contentDescription aloud.
   */
  @JvmField
  internal var navigatorIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Navigation, contentDescription = "Открыть в навигаторе")
  }

  @JvmField
  internal var yandexMapsText: @Composable () -> Unit = { Text("Яндекс Карты") }

  @JvmField
  internal var yandexNavigatorText: @Composable () -> Unit = { Text("Яндекс Навигатор") }

  @JvmField
  internal var googleMapsText: @Composable () -> Unit = { Text("Google Maps") }

  @JvmField
  internal var twoGisText: @Composable () -> Unit = { Text("2ГИС") }
}
