/*
 * Turns a per-item content-type function into an index lookup; out-of-range indexes throw.
 */
package ru.ralvotor.courier.ui

class OrderSoundTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
