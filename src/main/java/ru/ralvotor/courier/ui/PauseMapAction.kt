/*
 * Click handler that pauses the download of one city's map, identified by its filename.
 */
package ru.ralvotor.courier.ui

import ru.ralvotor.courier.DownloadManager
import ru.ralvotor.courier.MapCity

internal class PauseMapAction(
    private val city: MapCity,
) : () -> Unit {
    override fun invoke() {
        DownloadManager.pause(city.filename)
    }
}
