/*
 * Deletes the account through App.auth after stopping the location service, and shows any failure
 * as a long toast.
 */
package ru.ralvotor.courier.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import ru.ralvotor.courier.App
import ru.ralvotor.courier.LocationForegroundService

internal object SettingsDeleteAccount {
    suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // Runs first; if it throws, deleteAccount is skipped.
            LocationForegroundService.stop(App.getContext())
            App.auth.deleteAccount()
        }.onFailure { error ->
            Toast.makeText(App.getContext(), error.message, Toast.LENGTH_LONG).show()
        }
    }
}
