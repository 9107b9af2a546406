/*
 * Sets an order's status to "picked_up" in a coroutine launched on the given scope, then writes a
 * success text or an error text with the exception's message into the shared feedback state.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralvotor.courier.App
import ru.ralvotor.courier.Order

/** Handler for marking an order as picked up. */
internal class MarkPickedUpAction(
    private val scope: CoroutineScope,
    private val order: Order,
    private val feedback: MutableState<String?>
) {
    /**
     * Returns right away; the status update and feedback write happen later, when the coroutine
     * runs.
     */
    operator fun invoke() {
        scope.launch {
            runCatching { App.orders.updateStatus(order.id, "picked_up") }
                .onSuccess { feedback.value = "Статус обновлён" }
                .onFailure { feedback.value = "Ошибка: ${it.message}" }
        }
    }
}
