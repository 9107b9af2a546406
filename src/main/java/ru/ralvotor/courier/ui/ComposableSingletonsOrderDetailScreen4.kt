package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsOrderDetailScreen4 {
  /**
   * This is a RowScope slot with a 16dp icon and a 6dp gap. The lock carries no description
   * because the text beside it is read instead.
   */
  @JvmField
  internal var lambda1: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Звонок после забора")
  }
}
