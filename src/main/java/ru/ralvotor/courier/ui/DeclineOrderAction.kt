package ru.ralvotor.courier.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralvotor.courier.App
import ru.ralvotor.courier.Order

/** Handler for declining an order request. */
internal class DeclineOrderAction(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val order: Order,
    private val courierId: Int
) {
    /**
     * Returns at once; the request and navigation run later in scope, so cancelling scope first
     * can skip both.
     */
    operator fun invoke() {
        scope.launch {
            // The screen is left whether or not the response went through.
            runCatching { App.orders.respond(order.id, courierId, "declined") }
            // Runs only after respond returns or throws, so the screen stays open while the
            // request is pending.
            navController.popBackStack()
        }
    }
}
