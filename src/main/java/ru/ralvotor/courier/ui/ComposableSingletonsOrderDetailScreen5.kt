package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsOrderDetailScreen5 {
  /**
   * This has the same content as ComposableSingletonsOrderDetailScreen3.lambda1. Editing one
   * leaves the other unchanged, so the two can drift apart.
   */
  @JvmField
  internal var lambda1: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Чат")
  }
}
