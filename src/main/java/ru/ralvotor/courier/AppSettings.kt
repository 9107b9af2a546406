/*
 * Keeps user preferences in the private app_settings SharedPreferences and mirrors each one in a
 * MutableStateFlow for observers. Values are read once at construction. Each setter updates its
 * flow first and then writes with apply, so flow collectors see the change before it reaches disk.
 */
package ru.ralvotor.courier

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * The old single sound key seeds both the order and chat sounds when their own keys are
     * missing; for example, a stored notification_sound of sound_ping makes both sounds
     * sound_ping.
     */
    private val legacy = prefs.getString(KEY_LEGACY_SOUND, null)
    /** Звук уведомления о новом заказе. По умолчанию — «Стандартный» (new_order). */
    val orderSoundId = MutableStateFlow(prefs.getString(KEY_ORDER_SOUND, null) ?: legacy ?: "new_order")
    /** Звук уведомления о сообщении в чате. По умолчанию — «Стекло». */
    val chatSoundId  = MutableStateFlow(prefs.getString(KEY_CHAT_SOUND, null) ?: legacy ?: "sound_glass")
    /** Сирена для входящих заказов. По умолчанию включена. */
    val alarmForIncoming = MutableStateFlow(prefs.getBoolean(KEY_ALARM, true))
    /** Тема оформления. По умолчанию — "system". */
    val themeMode     = MutableStateFlow(prefs.getString(KEY_THEME, null) ?: "system")

    /** Множитель размера шрифта приложения (1.0 = стандарт), ограничен диапазоном 0.85…1.3. */
    val fontScale = MutableStateFlow(
        prefs.getFloat(KEY_FONT_SCALE, 1.0f).coerceIn(0.85f, 1.3f),
    )

    /**
     * Writing both sound ids back makes a migrated legacy value permanent under the new keys;
     * KEY_LEGACY_SOUND itself is left in place.
     */
    init {
        // Сохраняем значения, в том числе перенесённые со старой общей настройки звука.
        prefs.edit()
            .putString(KEY_ORDER_SOUND, orderSoundId.value)
            .putString(KEY_CHAT_SOUND, chatSoundId.value)
            .apply()
    }

    fun setOrderSound(id: String) { orderSoundId.value = id; prefs.edit().putString(KEY_ORDER_SOUND, id).apply() }
    fun setChatSound(id: String)  { chatSoundId.value = id;  prefs.edit().putString(KEY_CHAT_SOUND, id).apply() }
    fun setAlarmForIncoming(value: Boolean) {
        alarmForIncoming.value = value
        prefs.edit().putBoolean(KEY_ALARM, value).apply()
    }
    fun setThemeMode(mode: String) {
        themeMode.value = mode
        prefs.edit().putString(KEY_THEME, mode).apply()
    }
    fun setFontScale(value: Float) {
        // Same range as at load: 2.0 is stored as 1.3 and 0.5 as 0.85.
        val clamped = value.coerceIn(0.85f, 1.3f)
        fontScale.value = clamped
        prefs.edit().putFloat(KEY_FONT_SCALE, clamped).apply()
    }

    companion object {
        private const val KEY_LEGACY_SOUND = "notification_sound"
        private const val KEY_ORDER_SOUND  = "order_sound"
        private const val KEY_CHAT_SOUND   = "chat_sound"
        private const val KEY_ALARM        = "alarm_for_incoming"
        private const val KEY_THEME        = "theme_mode"
        private const val KEY_FONT_SCALE   = "font_scale"

        /** Доступные звуки уведомлений: (id, название в списке). */
        val SOUND_OPTIONS = listOf(
            "new_order"       to "Стандартный",
            "sound_glass"     to "Стекло",
            "sound_hero"      to "Фанфары",
            "sound_ping"      to "Пинг",
            "sound_sosumi"    to "Сигнал",
            "sound_submarine" to "Субмарина",
            "system"          to "Системный по умолчанию",
        )

        /**
         * An id missing from SOUND_OPTIONS is shown as its raw text instead of a title.
         */
        fun soundTitle(id: String): String = SOUND_OPTIONS.firstOrNull { it.first == id }?.second ?: id
    }
}
