/*
 * Click handler that starts one city's download again, using the same DownloadManager.start call
 * as StartMapAction.
 */
package ru.ralvotor.courier.ui

import ru.ralvotor.courier.DownloadManager
import ru.ralvotor.courier.MapCity

internal class StartMapAgainAction(
    private val city: MapCity,
) : () -> Unit {
    override fun invoke() {
        DownloadManager.start(city.filename, city.nameEn)
    }
}
