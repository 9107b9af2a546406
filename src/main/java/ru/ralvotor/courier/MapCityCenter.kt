/*
 * Holds a serializable latitude/longitude point, where any missing key decodes as 0.0.
 */
package ru.ralvotor.courier

import kotlinx.serialization.Serializable

@Serializable
data class MapCityCenter(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
)
