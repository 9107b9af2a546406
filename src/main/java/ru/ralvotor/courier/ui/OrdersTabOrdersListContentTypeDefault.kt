package ru.ralvotor.courier.ui

// Default content type of a lazy list item: none.
internal object OrdersTabOrdersListContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Ignores its argument; the Nothing? return type permits only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
