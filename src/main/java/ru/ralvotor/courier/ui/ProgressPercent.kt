/*
 * Function object that returns, on every call, the fixed percentage it was built with.
 */
package ru.ralvotor.courier.ui

private class ProgressPercent(
    private val pct: Float,
) : () -> Float {
    override fun invoke(): Float {
        return pct
    }
}
