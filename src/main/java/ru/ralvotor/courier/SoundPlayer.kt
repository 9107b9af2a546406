/*
 * Plays order alerts and chat sounds through two separate MediaPlayer slots: player for order
 * alerts and previews, which stop() releases before each new sound, and chatPlayer for chat cues.
 * The order sound comes from the orderSoundId setting, with "system" mapped to the default
 * notification ringtone.
 */
package ru.ralvotor.courier

import android.media.MediaPlayer
import android.media.RingtoneManager

object SoundPlayer {
    private var player: MediaPlayer? = null
    private var chatPlayer: MediaPlayer? = null
    private var lastInboxAt = 0L

    private fun resIdFor(soundId: String): Int =
        App.getContext().resources.getIdentifier(soundId, "raw", App.getContext().packageName)

    /**
     * An unknown name falls back to new_order; 0 means the system ringtone, so "system" gives 0,
     * and an unknown name gives 0 only if new_order is also missing.
     */
    private fun selectedResId(): Int {
        val soundId = App.settings.orderSoundId.value
        if (soundId == "system") return 0
        val resId = resIdFor(soundId)
        return if (resId != 0) resId else resIdFor("new_order")
    }

    /** Разовый звук при появлении нового заказа. */
    fun playNewOrderSound() = play(loop = false)

    /** Зацикленный сигнал тревоги. */
    fun playAlarmLoop() = play(loop = true)

    /** Прослушивание выбранного звука. */
    fun preview(soundId: String) {
        stop()
        if (soundId == "system") {
            runCatching { RingtoneManager.getRingtone(App.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play() }
            return
        }
        val resId = resIdFor(soundId)
        if (resId != 0) player = MediaPlayer.create(App.getContext(), resId)?.also { it.start() }
    }

    private fun play(loop: Boolean) {
        stop()
        val resId = selectedResId()
        // The ringtone is not kept in player, so stop() does not end it.
        if (resId == 0) {
            runCatching { RingtoneManager.getRingtone(App.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play() }
            return
        }
        player = MediaPlayer.create(App.getContext(), resId)?.also {
            it.isLooping = loop
            it.start()
        }
    }

    fun stop() {
        player?.let {
            runCatching {
                it.stop()
                it.release()
            }
        }
        player = null
    }

    /** Сигнал входящего сообщения чата, не чаще раза в 1,5 с. */
    fun playInboxSound() {
        val now = System.currentTimeMillis()
        // Example: messages at 0 ms and 1000 ms give one sound; one at 1600 ms plays again.
        if (now - lastInboxAt < 1500) return
        lastInboxAt = now
        playChat(R.raw.inbox)
    }

    /** Сигнал отправленного сообщения чата. */
    fun playSendSound() = playChat(R.raw.send)

    private fun playChat(res: Int) {
        // A chat sound still playing is cut off and released before the next one starts.
        chatPlayer?.let { runCatching { it.release() } }
        chatPlayer = MediaPlayer.create(App.getContext(), res)?.also { mp ->
            mp.setVolume(0.6f, 0.6f)
            mp.setOnCompletionListener { it.release() }
            mp.start()
        }
    }
}
