package ru.ralvotor.courier.ui

// Default content type of a lazy list item: none.
internal object OrdersTabGroupsContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Every group gets the same null type, whatever item is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
