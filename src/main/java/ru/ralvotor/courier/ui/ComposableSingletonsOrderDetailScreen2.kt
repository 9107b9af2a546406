package ru.ralvotor.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOrderDetailScreen2 {
  /**
   * This icon has a spoken description because no visible text labels it.
   */
  @JvmField
  internal var lambda1: @Composable () -> Unit = {
    Icon(Icons.Filled.Fullscreen, contentDescription = "На весь экран")
  }
}
