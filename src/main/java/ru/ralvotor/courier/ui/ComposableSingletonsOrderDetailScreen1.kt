package ru.ralvotor.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ComposableSingletonsOrderDetailScreen1 {
  /**
   * The null description keeps screen readers silent. The arrow flips in right-to-left layouts.
   */
  @JvmField
  internal var lambda1: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }
}
