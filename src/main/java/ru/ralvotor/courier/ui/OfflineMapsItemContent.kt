/*
 * Draws one row of the offline map city list. It picks the city by index, looks up that city's
 * download task in the downloads map by filename, and works out status, progress and whether the
 * map is downloaded. It then passes these to OfflineMapsManagerRowContent inside a rounded
 * surface, along with the cities and localFiles states unchanged.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import ru.ralvotor.courier.DownloadManager
import ru.ralvotor.courier.MapCity

internal class OfflineMapsItemContent(
    private val items: List<MapCity>,
    private val downloads: State<Map<String, DownloadManager.State>>,
    private val localFiles: MutableState<Set<String>>,
    private val cities: MutableState<List<MapCity>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this throws.
        val city = items[index]
        val taskState = downloads.value[city.filename]
        val status = taskState?.status
        // With no task for this file, progress falls back to 0f and both status and dl stay null.
        val progress = taskState?.progress ?: 0f
        // A file counts as downloaded only when no download of it is running or the last one finished
        val downloaded = localFiles.value.contains(city.filename) &&
            (status == null || status == DownloadManager.Status.DONE)

        androidx.compose.material3.Surface(
            shape = RoundedCornerShape(14.dp),
            tonalElevation = 1.dp,
        ) {
            // The trailing () calls the new content object at once, so the row draws inside this
            // surface.
            OfflineMapsManagerRowContent(
                status = status,
                pct = progress,
                dl = taskState,
                isDownloaded = downloaded,
                city = city,
                cities = cities,
                localFiles = localFiles,
            )()
        }
    }
}
