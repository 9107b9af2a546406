/*
 * Lazy-list item that shows an explanatory line with how many map files are on the device compared
 * with how many cities are listed, followed by a small spacer.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.ralvotor.courier.MapCity

@Composable
internal fun LazyItemScope.OfflineMapsSummary(
    cities: MutableState<List<MapCity>>,
    localFiles: MutableState<Set<String>>,
) {
    // Counts every entry in localFiles without matching them against cities; 3 files and 10 cities
    // give "Загружено 3 из 10". Reading both .value fields during composition makes the item
    // recompose when either state changes.
    val cached = localFiles.value.size
    val total = cities.value.size
    Text(
        "Скачанные карты доступны для навигации без интернета. Загружено ${cached} из ${total}.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(4.dp))
}
