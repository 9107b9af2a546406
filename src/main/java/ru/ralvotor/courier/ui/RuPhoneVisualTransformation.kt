/*
 * Shows raw input, a leading country digit followed by up to ten more, as a masked phone number
 * while the field's stored text stays raw. formatRuPhone builds the visible string, and the
 * OffsetMapping moves the cursor between raw and visible positions using the fixed widths of the
 * inserted separators.
 */
package ru.ralvotor.courier.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Маска телефона `+7 (XXX) XXX-XX-XX`. Позиция курсора — через OffsetMapping (raw = «7» + 10 цифр). */
class RuPhoneVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val n = (raw.length - 1).coerceAtLeast(0) // цифровых позиций (после кода страны)
        val out = formatRuPhone(raw)

        // Gives the visible cursor position after i raw characters, so raw 5 gives 10, just after
        // "+7 (916) 1".
        fun posAfterRaw(i: Int): Int = when {
            i <= 0 -> 0
            i == 1 -> 2          // "+7"
            i <= 4 -> i + 3      // " (NNN"
            i <= 7 -> i + 5      // ") NNN"
            i <= 9 -> i + 6      // "-NN"
            else -> i + 7        // "-NN"
        }

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                posAfterRaw(offset.coerceIn(0, raw.length))

            // Positions inside a separator snap to the digits before it, so visible 9, right after
            // "+7 (916) ", maps back to raw 4.
            override fun transformedToOriginal(offset: Int): Int {
                val i = when {
                    offset <= 0 -> 0
                    offset <= 4 -> 1
                    offset <= 7 -> offset - 3
                    offset <= 9 -> 4
                    offset <= 12 -> offset - 5
                    offset <= 13 -> 7
                    offset <= 15 -> offset - 6
                    offset <= 16 -> 9
                    else -> offset - 7
                }
                return i.coerceIn(0, n + 1)
            }
        }
        return TransformedText(AnnotatedString(out), mapping)
    }
}

/** «7» + до 10 цифр → `+7 (916) 123-45-67`, по мере ввода. */
fun formatRuPhone(raw: String): String {
    if (raw.isEmpty()) return ""
    val sb = StringBuilder("+").append(raw[0])
    // Separators are added before a digit, so "7916" gives "+7 (916" with no trailing ")" until
    // the next digit.
    raw.drop(1).forEachIndexed { i, c ->
        when (i) {
            0 -> sb.append(" (")
            3 -> sb.append(") ")
            6, 8 -> sb.append('-')
        }
        sb.append(c)
    }
    return sb.toString()
}
