package ru.ralvotor.courier.ui

// Default content type of a lazy list item: none.
internal object OrdersTabGroupedOrdersContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Always null, so all grouped orders share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
