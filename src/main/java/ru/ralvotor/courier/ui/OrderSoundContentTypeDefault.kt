package ru.ralvotor.courier.ui

// Default content type: no item declares one.
object OrderSoundContentTypeDefault : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
