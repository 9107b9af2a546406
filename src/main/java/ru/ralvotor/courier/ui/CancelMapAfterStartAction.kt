/*
 * Callable that cancels one city's download by filename and then calls rescan with the local-file
 * state and the current city list; its steps match CancelMapAction.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState

import ru.ralvotor.courier.DownloadManager
import ru.ralvotor.courier.MapCity

internal class CancelMapAfterStartAction(
    private val city: MapCity,
    private val cities: MutableState<List<MapCity>>,
    private val localFiles: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        DownloadManager.cancel(city.filename)
        rescan(localFiles, cities.value)
    }
}
