/*
 * Maps a vehicle type code to a Russian display label, else to the capitalized transport type, the
 * raw code, or a dash.
 */
package ru.ralvotor.courier

object VehicleType {
    private val labels: Map<String, String> = mapOf(
        "car" to "Автомобиль",
        "auto" to "Автомобиль",
        "bike" to "Велосипед",
        "bicycle" to "Велосипед",
        "moto" to "Мотоцикл",
        "motorcycle" to "Мотоцикл",
        "scooter" to "Самокат",
        "foot" to "Пеший",
        "pedestrian" to "Пеший",
        "walking" to "Пеший",
    )

    fun localized(vehicleType: String, transportType: String = ""): String {
        // Spaces and case are ignored, so " Bike " finds the bicycle label.
        val key = vehicleType.trim().lowercase()
        labels[key]?.let { return it }

        val fallback = transportType.trim()
        if (fallback.isNotEmpty()) {
            return fallback.replaceFirstChar { it.uppercase() }
        }

        // Only a truly empty code gives the dash; a blank code like " " is returned as is.
        if (vehicleType.isEmpty()) return "—"
        return vehicleType
    }
}
