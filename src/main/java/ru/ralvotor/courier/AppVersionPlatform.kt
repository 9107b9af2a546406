/*
 * Serializable per-platform version record; snake_case property names are the serialized keys, and
 * absent fields default to empty strings.
 */
package ru.ralvotor.courier

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionPlatform(
    val current_version: String = "",
    val store_url_ios: String = "",
    val store_url_android: String = ""
)
