/*
 * Turns a per-item key function into an index lookup over items.
 */
package ru.ralvotor.courier.ui

class OrderSoundKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
