/*
 * Click handler that deletes one city's offline map file, refreshes the shared local-file state
 * through rescan and then tells the user with a short toast.
 */
package ru.ralvotor.courier.ui

import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.ralvotor.courier.App
import ru.ralvotor.courier.MapCity
import ru.ralvotor.courier.OfflineMaps

internal class DeleteMapAction(
    private val city: MapCity,
    private val cities: MutableState<List<MapCity>>,
    private val localFiles: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        OfflineMaps.delete(city.filename)
        rescan(localFiles, cities.value)
        // The toast uses the application context from App and names the city by its display name.
        Toast.makeText(App.getContext(), "Карта «${city.name}» удалена", Toast.LENGTH_SHORT).show()
    }
}
