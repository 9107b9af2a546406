package ru.ralvotor.courier.ui

/**
 * Сведения о версии курьер-приложения для in-app обновления.
 * required=true — обновление обязательно.
 */
data class AppUpdateInfo(
    val latestVersion: String,
    val required: Boolean,
    val storeUrl: String,
)
