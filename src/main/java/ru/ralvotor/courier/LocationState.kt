/*
 * Holds the process-wide shift flag and the latest location point, plus the permission check that
 * must pass before location tracking starts.
 */
package ru.ralvotor.courier

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow

/** Состояние геотрансляции: включена ли смена и последняя известная точка. */
object LocationState {
    /** true, пока курьер онлайн (выставляет App по статусу профиля). */
    val enabled = MutableStateFlow(false)

    /** Последняя точка от LocationForegroundService; null, пока точек не было. */
    val lastLocation = MutableStateFlow<Location?>(null)
}

/** Выдано ли приложению хотя бы одно из разрешений на геолокацию. */
fun hasLocationPermission(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        // Either the fine or the coarse permission alone is enough to return true.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
