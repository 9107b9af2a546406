/*
 * Holds one city map entry read with kotlinx.serialization, mapping snake_case keys onto
 * properties and using defaults for absent optional keys.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name, name_en and filename must be present; zoomLevels defaults to the list 0, 18, and the
 * counts and sizes default to zero.
 */
@Serializable
data class MapCity(
    val name: String,
    @SerialName("name_en") val nameEn: String,
    val filename: String,
    val bounds: MapCityBounds = MapCityBounds(),
    val center: MapCityCenter = MapCityCenter(),
    @SerialName("zoom_levels") val zoomLevels: List<Int> = listOf(0, 18),
    @SerialName("tile_count") val tileCount: Int = 0,
    @SerialName("size_bytes") val sizeBytes: Long = 0L,
    @SerialName("size_mb") val sizeMb: Double = 0.0
)
