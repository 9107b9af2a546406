/*
 * Draws one region row of the offline-maps manager as a composable: a status icon, the region name
 * with size and tile count, action buttons chosen by the download status, and a progress or queue
 * line below. Every input arrives through the constructor, so the row shows only what the caller
 * passed in and keeps no state of its own. The row never reads cities and localFiles; it only
 * hands them to the cancel and delete actions, which can then update the shared list and file set.
 * Each action object is passed straight in as onClick, so each one must be callable with no
 * arguments.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.ralvotor.courier.DownloadManager
import ru.ralvotor.courier.MapCity

// Карточка области в менеджере офлайн-карт: статус, размер, действия и прогресс загрузки
internal class OfflineMapsManagerRowContent(
    private val status: DownloadManager.Status?,
    private val pct: Float,
    private val dl: DownloadManager.State?,
    private val isDownloaded: Boolean,
    private val city: MapCity,
    private val cities: MutableState<List<MapCity>>,
    private val localFiles: MutableState<Set<String>>
) {
    /**
     * The operator lets a caller draw the row by calling the instance itself, e.g.
     * OfflineMapsManagerRowContent(...)(), from any composable scope.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(14.dp).fillMaxWidth()) {
            // Верхняя строка: иконка статуса + имя области + кнопка действия
            Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                // Only isDownloaded picks the icon and tint, so a region already on disk shows the
                // check mark even while its status is DOWNLOADING or QUEUED.
                Icon(
                    if (isDownloaded) Icons.Filled.CheckCircle else Icons.Filled.Map,
                    null,
                    Modifier.size(24.dp),
                    tint = if (isDownloaded) Color(0xFF16A34A) else MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left over, which keeps the action
                // buttons pressed against the right edge.
                Column(Modifier.weight(1f)) {
                    Text(city.name, fontWeight = FontWeight.SemiBold)
                    // format uses the default locale, so sizeMb 12.34 and tileCount 840 give "12.3
                    // МБ · 840 тайлов", with a comma as the decimal mark in locales that use one.
                    Text(
                        "%.1f МБ · %d тайлов".format(city.sizeMb, city.tileCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Кнопка действия зависит от текущего статуса скачивания
                when (status) {
                    // While queued or downloading, pause and cancel are offered; delete appears only
                    // once the download is paused or has failed.
                    DownloadManager.Status.QUEUED, DownloadManager.Status.DOWNLOADING -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = PauseMapAction(city)) {
                                Icon(Icons.Filled.Pause, "Пауза", tint = MaterialTheme.colorScheme.primary)
                            }
                            // Cancelling from this branch uses a different action class than
                            // cancelling from PAUSED, though both receive cities and localFiles.
                            IconButton(onClick = CancelMapAfterStartAction(city, cities, localFiles)) {
                                Icon(Icons.Filled.Close, "Отменить", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                    DownloadManager.Status.PAUSED -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = ResumeMapAction(city)) {
                                Icon(Icons.Filled.PlayArrow, "Продолжить", tint = MaterialTheme.colorScheme.primary)
                            }
                            IconButton(onClick = CancelMapAction(city, cities, localFiles)) {
                                Icon(Icons.Filled.Close, "Отменить", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            IconButton(onClick = DeleteMapAction(city, cities, localFiles)) {
                                Icon(Icons.Filled.Delete, "Удалить", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    DownloadManager.Status.ERROR -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Retry gets only the city, like the plain download button, and gets
                            // neither cities nor localFiles.
                            IconButton(onClick = StartMapAgainAction(city)) {
                                Icon(Icons.Filled.Refresh, "Повторить", tint = Dc.orange)
                            }
                            IconButton(onClick = DeleteMapAction(city, cities, localFiles)) {
                                Icon(Icons.Filled.Delete, "Удалить", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    else -> if (isDownloaded) {
                        // The else branch also catches a null status, so a region with no tracked
                        // download shows delete if it is downloaded and a download button if it is
                        // not.
                        IconButton(onClick = DeleteMapAction(city, cities, localFiles)) {
                            Icon(Icons.Filled.Delete, "Удалить", tint = MaterialTheme.colorScheme.error)
                        }
                    } else IconButton(onClick = StartMapAction(city)) {
                        Icon(Icons.Filled.CloudDownload, "Скачать", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            // Полоса прогресса для активных/приостановленных загрузок
            if (status == DownloadManager.Status.DOWNLOADING || status == DownloadManager.Status.PAUSED) {
                Spacer(Modifier.height(8.dp))
                // pct goes to the bar unclamped, and the bar reads it as a fraction where 1 means
                // full.
                LinearProgressIndicator(progress = { pct }, Modifier.fillMaxWidth())
                // The percentage is truncated rather than rounded: pct 0.427 shows 42%, and 0.999
                // shows 99%.
                Text(
                    "${if (status == DownloadManager.Status.PAUSED) "Пауза" else "Загрузка"}: ${(pct * 100).toInt()}%",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Queued: the transfer has not begun yet, so the bar runs without a fraction.
            if (status == DownloadManager.Status.QUEUED) {
                Spacer(Modifier.height(8.dp))
                // With no progress lambda, this overload draws the indeterminate animation.
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("В очереди", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // This line ignores status, so the error text appears whenever error is non-null, even
            // when status is not ERROR.
            dl?.error?.let { err ->
                Text("Ошибка: $err", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
