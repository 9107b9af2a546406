/*
 * Click handler that cancels the download of one city's map by its filename, then calls rescan
 * with the shared local-file state and the current city list.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState

import ru.ralvotor.courier.DownloadManager
import ru.ralvotor.courier.MapCity

internal class CancelMapAction(
    private val city: MapCity,
    private val cities: MutableState<List<MapCity>>,
    private val localFiles: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        DownloadManager.cancel(city.filename)
        // Rescan runs after the cancel call, so it sees whatever state that call left behind.
        rescan(localFiles, cities.value)
    }
}
