/*
 * Holds one palette's colour tokens; indigo is chosen from isDark rather than stored, so it
 * follows the palette's light or dark mode.
 */
package ru.ralvotor.courier.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Цветовые токены темы, светлая и тёмная. */
data class DcColors(
    val bgPrimary: Color,
    val bgSecondary: Color,
    val bgTertiary: Color,
    val card: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val blue: Color,
    val green: Color,
    val orange: Color,
    val red: Color,
    val border: Color,
    val mapBg: Color,
    val isDark: Boolean,
) {
    val indigo: Color get() = if (isDark) Color(0xFF5E5CE6) else Color(0xFF5856D6)
    /**
     * Recomputed on each read, blending this palette's blue into its indigo.
     */
    val brandGradient: Brush get() = Brush.linearGradient(listOf(blue, indigo))
}
