/*
 * Composable button label that reads the saving flag, showing the in-progress text while it is
 * true and the plain save text otherwise.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SetPasswordSaveButtonText(
    private val savingState: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
        Text(if (savingState.value) "Сохранение…" else "Сохранить")
    }
}
