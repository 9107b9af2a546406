/*
 * Finishes a password save by passing the entered password to App.auth.setPassword. It then clears
 * the saving flag and either shows a toast and dismisses, or stores the returned message in the
 * error state.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState
import ru.ralvotor.courier.App

internal class SetPasswordSaveAction(
    private val passwordState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val hasPassword: Boolean,
    private val onDismiss: () -> Unit,
) {
    suspend fun save() {
        // setPassword returns an error message, or null on success
        val err = App.auth.setPassword(passwordState.value)
        // The flag is reset whichever way the call ends, before branching; save never sets it to
        // true itself.
        savingState.value = false
        if (err == null) {
            DcToast.show(if (hasPassword) "Пароль изменён" else "Пароль создан", "🔒")
            onDismiss()
        } else {
            errorState.value = err
        }
    }
}
