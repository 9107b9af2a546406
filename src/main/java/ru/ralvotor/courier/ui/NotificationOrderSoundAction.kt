package ru.ralvotor.courier.ui

import ru.ralvotor.courier.App
import ru.ralvotor.courier.SoundPlayer

/**
 * Local action for selecting a new order alert tone.
 *
 * The callback stores the preference and plays a preview of the chosen sound.
 */
internal class NotificationOrderSoundAction(
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        // Stored before the preview, so the choice is kept even if playback fails.
        App.settings.setOrderSound(id)
        SoundPlayer.preview(id)
    }
}
