package ru.ralvotor.courier

/**
 * Every total is recomputed on each read; an empty group gives zero throughout.
 */
data class OrderGroupInfo(
    val id: Int,
    val orders: List<Order>
) {
    val count: Int get() = orders.size
    // The first group total found on any order wins; otherwise the order costs are summed.
    val totalCost: Double get() = orders.firstOrNull { it.groupTotalCost != null }?.groupTotalCost
        ?: orders.sumOf { it.cost }
    val totalDistanceKm: Double get() = orders.sumOf { it.distanceKm }
    val totalDurationMin: Double get() = orders.sumOf { it.durationMin }
}
