/*
 * Builds the content of the maps tab sheet. When a city is given, it first shows that city's
 * names, tile count, size and zoom range, followed by a divider. After that comes the offline-maps
 * heading and the OfflineMapsManager list, which is sized to take at most the remaining height.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.ralvotor.courier.MapCity

@Composable
internal fun ColumnScope.MapsTabSheetContent(city: MapCity?) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // With a null city, only the heading and the manager are shown.
        if (city != null) {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Text(
                    city.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    city.nameEn,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
                Spacer(Modifier.height(8.dp))
                InfoRow("Тайлов", city.tileCount.toString())
                // Formats with the default locale, so 12.345 becomes "12.3 МБ" or "12,3 МБ".
                InfoRow("Размер", "%.1f МБ".format(city.sizeMb))
                // Uses the first and last entries rather than min and max: [5, 12, 14] gives
                // "5–14", and an empty list falls back to "0–18".
                InfoRow(
                    "Масштаб",
                    "${city.zoomLevels.firstOrNull() ?: 0}–${city.zoomLevels.lastOrNull() ?: 18}"
                )
            }
            Spacer(Modifier.height(8.dp))
            HorizontalDivider()
        }

        Text(
            "Управление офлайн-картами",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )

        // weight(1f, fill = false) lets the manager use the leftover height of the inner column
        // without being forced to fill it.
        OfflineMapsManager(modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = false))
    }
}
