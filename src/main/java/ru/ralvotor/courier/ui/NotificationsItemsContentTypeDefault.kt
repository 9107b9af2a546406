package ru.ralvotor.courier.ui

/**
 * Default per-item lambda used by `items(...)` in NotificationsScreen; it
 * always returns null.
 */
object NotificationsItemsContentTypeDefault : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null.
     */
    override fun invoke(notification: Any?): Nothing? = null
}
