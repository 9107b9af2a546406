/*
 * Holds a latitude/longitude bounding box that kotlinx.serialization reads from and writes to
 * snake_case keys such as min_lat.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the input decodes as 0.0.
 */
@Serializable
data class MapCityBounds(
    @SerialName("min_lat") val minLat: Double = 0.0,
    @SerialName("min_lon") val minLon: Double = 0.0,
    @SerialName("max_lat") val maxLat: Double = 0.0,
    @SerialName("max_lon") val maxLon: Double = 0.0,
)
