/*
 * Suspend action that only closes the group sheet by nulling its published state, without any
 * request.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState
import ru.ralvotor.courier.OrderGroupInfo

internal class ClearGroupSheetAction(
    private val publishedGroupSheet: MutableState<OrderGroupInfo?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        publishedGroupSheet.value = null
    }
}
