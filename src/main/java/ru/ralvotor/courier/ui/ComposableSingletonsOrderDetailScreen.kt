/*
 * Shared composable lambdas for the order detail screen's icons and button contents. They are held
 * as single instances in an object, so every use refers to the same lambda.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("unused")
internal object ComposableSingletonsOrderDetailScreen {
  /**
   * The null description keeps screen readers silent. The arrow flips in right-to-left layouts.
   */
  @JvmField
  internal var backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }

  /**
   * This icon has a spoken description because no visible text labels it.
   */
  @JvmField
  internal var fullscreenIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Fullscreen, contentDescription = "На весь экран")
  }

  /**
   * The RowScope receiver means this fills a Row slot. The icon has no description because the
   * adjacent text labels it. The icon is 16dp with a 6dp gap.
   */
  @JvmField
  internal var chatButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Чат")
  }

  /**
   * This is a RowScope slot with a 16dp icon and a 6dp gap. The lock carries no description
   * because the text beside it is read instead.
   */
  @JvmField
  internal var lockedCallButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Звонок после забора")
  }
}
