package ru.ralvotor.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Row for one (value, label) chat sound option; selected when it matches the current chat sound.
fun ChatSoundItemContent(
    items: List<Pair<String, String>>,
    chatSound: String
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val (value, label) = items[index]
    SoundOptionRow(
        label = label,
        selected = chatSound == value,
        onClick = remember(value) { NotificationChatSoundAction(value) }
    )
}
