package ru.ralvotor.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Row for one (value, label) order sound option; selected when it matches the current order sound.
fun OrderSoundItemContent(
    items: List<Pair<String, String>>,
    orderSound: String
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val (value, label) = items[index]
    SoundOptionRow(
        label = label,
        selected = orderSound == value,
        onClick = remember(value) { NotificationOrderSoundAction(value) }
    )
}
