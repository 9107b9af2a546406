/*
 * Serializable version-check result with success and update-required flags plus iOS and Android
 * details; missing fields decode to their defaults.
 */
package ru.ralvotor.courier

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionInfo(
    val success: Boolean = false,
    val update_required: Boolean = false,
    val ios: AppVersionPlatform = AppVersionPlatform(),
    val android: AppVersionPlatform = AppVersionPlatform(),
)
