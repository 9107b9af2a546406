/*
 * Serializable order contact; name and phone may be absent, and kind defaults to "client".
 */
package ru.ralvotor.courier

import kotlinx.serialization.Serializable

@Serializable
data class OrderContact(
    val name: String? = null,
    val phone: String? = null,
    val kind: String = "client",
)
