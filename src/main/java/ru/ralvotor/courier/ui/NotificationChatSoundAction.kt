package ru.ralvotor.courier.ui

import ru.ralvotor.courier.App
import ru.ralvotor.courier.SoundPlayer

/**
 * Local action for selecting a new chat alert tone.
 *
 * The callback stores the preference and plays a preview of the chosen sound.
 */
internal class NotificationChatSoundAction(
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        // Stored before the preview, so the choice is kept even if playback fails.
        App.settings.setChatSound(id)
        SoundPlayer.preview(id)
    }
}
