/*
 * Suspend action that asks App.orders to accept one order group for the courier, shows a failure
 * as a long toast, then clears the published group sheet.
 */
package ru.ralvotor.courier.ui

import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import ru.ralvotor.courier.App
import ru.ralvotor.courier.OrderGroupInfo

internal class AcceptGroupAction(
    private val column: ColumnScope,
    private val group: OrderGroupInfo,
    private val courierId: Int,
    private val publishedGroupSheet: MutableState<OrderGroupInfo?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        runCatching { App.orders.acceptGroup(group.id, courierId) }
            .onFailure { Toast.makeText(App.getContext(), it.message, Toast.LENGTH_LONG).show() }
        // Runs after success or failure, so the sheet always closes.
        publishedGroupSheet.value = null
    }
}
