/*
 * Sets an order's status to "arrived" in a coroutine launched on the given scope, then writes a
 * success text or an error text with the exception's message into the shared feedback state.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralvotor.courier.App
import ru.ralvotor.courier.Order

/** Handler for marking an order as arrived. */
internal class MarkArrivedAction(
    private val scope: CoroutineScope,
    private val order: Order,
    private val feedback: MutableState<String?>
) {
    operator fun invoke() {
        scope.launch {
            // Exceptions from updateStatus are caught here, so a failure reaches feedback instead
            // of escaping the coroutine.
            runCatching { App.orders.updateStatus(order.id, "arrived") }
                .onSuccess { feedback.value = "Статус обновлён" }
                .onFailure { feedback.value = "Ошибка: ${it.message}" }
        }
    }
}
