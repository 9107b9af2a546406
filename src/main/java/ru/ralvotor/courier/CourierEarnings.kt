/*
 * Holds a courier's order counts, earnings, work minutes and rating as one immutable value read
 * from JSON with snake_case keys by kotlinx.serialization.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and sets a
 * missing one to zero.
 */
@Serializable
data class CourierEarnings(
    @SerialName("total_orders") val totalOrders: Int = 0,
    @SerialName("total_earned") val totalEarned: Double = 0.0,
    @SerialName("total_online_minutes") val totalOnlineMinutes: Int = 0,
    @SerialName("experience_years") val experienceYears: Double = 0.0,
    // ── TODAY ──
    @SerialName("today_orders") val todayOrders: Int = 0,
    @SerialName("today_earned") val todayEarned: Double = 0.0,
    // ── MONTH ──
    @SerialName("month_earned") val monthEarned: Double = 0.0,
    // ── YEAR ──
    @SerialName("year_earned") val yearEarned: Double = 0.0,
    @SerialName("shifts_count") val shiftsCount: Int = 0,
    @SerialName("total_shift_minutes") val totalShiftMinutes: Int = 0,
    @SerialName("current_shift_minutes") val currentShiftMinutes: Int = 0,
    @SerialName("rating") val rating: Double = 0.0,
)
