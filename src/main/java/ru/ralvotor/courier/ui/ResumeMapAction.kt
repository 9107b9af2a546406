/*
 * Click handler that resumes one city's download, passing the filename and the English name.
 */
package ru.ralvotor.courier.ui

import ru.ralvotor.courier.DownloadManager
import ru.ralvotor.courier.MapCity

internal class ResumeMapAction(
    private val city: MapCity,
) : () -> Unit {
    override fun invoke() {
        DownloadManager.resume(city.filename, city.nameEn)
    }
}
