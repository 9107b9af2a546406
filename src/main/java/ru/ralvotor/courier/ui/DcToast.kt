/*
 * Publishes only the latest toast to whoever collects current.
 */
package ru.ralvotor.courier.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** Всплывающие уведомления; current хранит последнее показанное сообщение. */
object DcToast {
    data class Msg(val id: Long, val icon: String, val text: String)

    val current = MutableStateFlow<Msg?>(null)
    private var counter = 0L

    fun show(text: String, icon: String = "✅") {
        // A new id on each call stops two equal texts from counting as the same state.
        counter += 1
        current.value = Msg(counter, icon, text)
    }
}
