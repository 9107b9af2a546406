package ru.ralvotor.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each field holds a fixed composable that callers read when they render. The fields are var, so
 * reassigning one changes what every later reader draws.
 */
internal object ComposableSingletonsMapScreensKt {
  @JvmField
  internal var lambda18: @Composable () -> Unit = {
    Icon(Icons.Filled.MyLocation, contentDescription = "Моё местоположение")
  }

  @JvmField
  internal var lambda19: @Composable () -> Unit = {
    Icon(Icons.Filled.Navigation, contentDescription = "Открыть в навигаторе")
  }

  @JvmField
  internal var lambda20: @Composable () -> Unit = { Text("Яндекс Карты") }

  @JvmField
  internal var lambda21: @Composable () -> Unit = { Text("Яндекс Навигатор") }

  @JvmField
  internal var lambda22: @Composable () -> Unit = { Text("Google Maps") }

  @JvmField
  internal var lambda23: @Composable () -> Unit = { Text("2ГИС") }
}
