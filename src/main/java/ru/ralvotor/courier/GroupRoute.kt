/*
 * Describes a group route that kotlinx.serialization decodes: its total distance and duration, its
 * route coordinates and its points.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupRoute(
    @SerialName("total_distance_km") val totalDistanceKm: Double = 0.0,
    @SerialName("total_duration_min") val totalDurationMin: Double = 0.0,
    @SerialName("route_coords") val routeCoords: List<List<Double>> = emptyList(),
    val points: List<GroupRoutePoint> = emptyList(),
)
