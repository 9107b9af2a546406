/*
 * Order is the serializable courier order, with snake_case JSON keys mapped onto Kotlin names.
 * Computed properties turn its raw fields into display text: status and type codes become Russian
 * labels, and addresses are shortened. shortAddress keeps the address from its first street-like
 * part onward. If no part looks like a street, it drops leading region or city parts instead.
 */
package ru.ralvotor.courier

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding needs just that key and fills every absent field with its
 * default.
 */
@Serializable
data class Order(
    val id: Int,
    val status: String = "created",
    @SerialName("client_name")    val clientName: String = "",
    @SerialName("client_phone")   val clientPhone: String = "",
    @SerialName("pickup_address") val pickupAddress: String = "",
    @SerialName("delivery_address") val deliveryAddress: String = "",
    @SerialName("pickup_lat")  val pickupLat: Double = 0.0,
    @SerialName("pickup_lon")  val pickupLon: Double = 0.0,
    @SerialName("delivery_lat") val deliveryLat: Double = 0.0,
    @SerialName("delivery_lon") val deliveryLon: Double = 0.0,
    val cost: Double = 0.0,
    @SerialName("base_cost")          val baseCost: Double? = null,
    @SerialName("surcharge_total")    val surchargeTotal: Double? = null,
    @SerialName("group_total_cost")   val groupTotalCost: Double? = null,
    @SerialName("distance_km")   val distanceKm: Double = 0.0,
    @SerialName("duration_min")  val durationMin: Double = 0.0,
    @SerialName("created_at")    val createdAt: String = "",
    val points: List<OrderPoint> = emptyList(),
    @SerialName("courier_id")   val courierId: Int? = null,
    val type: String = "standard",
    @SerialName("group_id")      val groupId: Int? = null,
    @SerialName("group_priority") val groupPriority: Int? = null,
    @SerialName("partner_name")     val partnerName: String? = null,
    @SerialName("partner_logo_url") val partnerLogoUrl: String? = null,
    @SerialName("pickup_distance_km") val pickupDistanceKm: Double? = null,
    @SerialName("pickup_duration_min") val pickupDurationMin: Double? = null,
    @SerialName("out_for_delivery") val outForDelivery: Boolean = false,
    @SerialName("goods_cost")        val goodsCost: Double? = null,
    @SerialName("external_id")       val externalId: String? = null,
    val note: String? = null,
    @SerialName("client_comment")   val clientComment: String? = null,
    @SerialName("creator_name")     val creatorName: String? = null,
    @SerialName("creator_phone")    val creatorPhone: String? = null,
    @SerialName("recipient_name")   val recipientName: String? = null,
    @SerialName("recipient_phone")  val recipientPhone: String? = null,
    @SerialName("pickup_contact")   val pickupContact: OrderContact? = null,
    @SerialName("delivery_contact") val deliveryContact: OrderContact? = null,
    @SerialName("geo_action")       val geoAction: OrderGeoAction?   = null,
) {

    // A status missing from STATUS_LABELS falls back to the raw code, so "returned" shows as
    // "returned". The lookup is case-sensitive.
    val statusLabel: String get() = STATUS_LABELS[status] ?: status
    // Same fallback as statusLabel: an unknown type code is shown as is.
    val typeLabel:   String get() = TYPE_LABELS[type]   ?: type

    // адреса показываем покороче
    val pickupShort:   String get() = shortAddress(pickupAddress)
    val deliveryShort: String get() = shortAddress(deliveryAddress)

    // Everything except pickup and delivery points, ordered by orderIndex. The sort is stable, so
    // equal indexes keep their list order.
    val intermediatePoints: List<OrderPoint>
        get() = points
            .filter { it.pointType !in listOf("pickup", "delivery") }
            .sortedWith(OrderIndexComparator())

    companion object {
        // Keys are the status codes the status field carries; values are the labels statusLabel
        // shows.
        val STATUS_LABELS = mapOf(
            "draft"     to "Черновик",
            "created"   to "Новый",
            "assigned"  to "Назначен",
            "accepted"  to "Принят",
            "arrived"   to "На месте",
            "picked_up" to "Забран",
            "delivered" to "Доставлен",
            "cancelled" to "Отменён",
        )
        val TYPE_LABELS = mapOf(
            "standard" to "Стандартный",
            "joint"    to "Совместный",
            "combined" to "Комбинированный",
        )

        // признаки улицы: адрес обрезается до первой части с улицей
        private val STREET_KW = listOf(
            "ул.", "улица", "пр-кт", "проспект", "пр-т",
            "пер.", "переулок", "ш.", "шоссе", "б-р", "бульвар",
            "наб.", "набережная", "пл.", "площадь", "проезд",
            "тракт", "линия", "аллея", "тупик", "съезд", "мкр", "микрорайон", "квартал", "кв-л",
        )
        // отсекаем лишнее в начале адреса (страна, область, город...)
        private val DROP_KW = listOf(
            "россия", "russia", "респ", "область", "обл.",
            "край", "автономн", "округ", "район", "г.", "город",
            "пгт", "посёлок", "поселок", "пос.", "село",
            "станица", "ст-ца",
        )

        fun shortAddress(addr: String): String {
            val s = addr.trim()
            // A blank input comes back unchanged and untrimmed, so "   " stays "   ".
            if (s.isEmpty()) return addr
            // Splitting is only on a comma followed by a space. "Москва,Тверская" stays one part
            // and is returned whole by the next check.
            val parts = s.split(", ").map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size <= 1) return s

            val streetIdx = parts.indexOfFirst { p ->
                val lower = p.lowercase()
                // Matching is by substring on the lowercased part, so a keyword anywhere in the
                // part counts.
                STREET_KW.any { lower.contains(it) }
            }
            // The street part and everything after it (house, flat) are kept. For example,
            // "Россия, Москва, ул. Ленина, 5" has the street at index 2 and gives "ул. Ленина, 5".
            if (streetIdx >= 0) return parts.subList(streetIdx, parts.size).joinToString(", ")

            var ps = parts
            // The loop stops at one remaining part, so the result is never empty. For example,
            // "Россия, г. Казань, Кремль" drops "Россия", then "г. Казань", and returns "Кремль".
            while (ps.size > 1) {
                val first = ps.first().lowercase()
                // Only leading parts are removed; the first part that matches no keyword stops the
                // trimming, even if later parts would match.
                if (DROP_KW.any { first.startsWith(it) || first.contains(it) }) ps = ps.drop(1)
                else break
            }
            return ps.joinToString(", ")
        }
    }
}
