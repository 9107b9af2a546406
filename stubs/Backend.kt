// Replaces the unavailable courier backend for the tests and the start command (stubs/README-section.md):
// its in-memory state from stubs/backend-data.json, and what tests do as the operator, a client or the payment provider.
package ru.ralvotor.courier.stubs

import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

typealias Rec = MutableMap<String, JsonElement>

/** An error answer: {"detail": "…"} with this HTTP code (422 with a field: FastAPI's list form). */
class HttpError(val code: Int, val detail: String, val field: String? = null) : Exception(detail)

object Backend {
    val DATA = File("stubs/backend-data.json")
    internal val MSK: ZoneId = ZoneId.of("Europe/Moscow")

    internal var settings = JsonObject(emptyMap())
    internal val couriers = LinkedHashMap<Int, Rec>()
    internal val orders = LinkedHashMap<Int, Rec>()
    internal val messages = ArrayList<Rec>()
    internal val payments = LinkedHashMap<Int, Rec>()
    internal val declined = HashMap<Int, MutableSet<Int>>()
    internal val smsCodes = HashMap<String, String>()
    internal val verifiedPhones = HashSet<String>()
    internal val calls = HashMap<String, Call>()
    internal val access = HashMap<String, Tok>()
    internal val refresh = HashMap<String, Tok>()
    internal var appVersion = JsonObject(emptyMap())
    private var newsSeq = 0

    internal class Call(val phone: String, val expiresAt: Long) { var confirmed = false }
    internal class Tok(val courierId: Int, var expiresAt: Long)

    /** Successful POST /api/v1/auth/refresh calls since the last start. */
    @Volatile var refreshCount = 0
        internal set

    /** The data file's first courier, the one tests log in as. */
    val courierId: Int get() = synchronized(this) { couriers.keys.first() }

    /** (Re)loads the data file into a fresh state and makes sure the server runs on 127.0.0.1:443. */
    fun start(data: File = DATA) {
        synchronized(this) { load(Json.parseToJsonElement(data.readText()).jsonObject) }
        BackendServer.start()
    }

    fun stop() = BackendServer.stop()

    private fun load(root: JsonObject) {
        listOf(couriers, orders, payments, declined, smsCodes, calls, access, refresh).forEach { it.clear() }
        messages.clear(); verifiedPhones.clear(); newsSeq = 0; refreshCount = 0
        settings = root
        appVersion = root["app_version"]!!.jsonObject
        root.arr("couriers").forEach { c ->
            val r = c.jsonObject.toMutableMap()
            if (r.s("status") == "online") r.upd("online_since", System.currentTimeMillis())
            couriers[r.i("id")!!] = r
        }
        root.arr("orders").forEach { o -> measure(o.jsonObject.toMutableMap()).let { orders[it.i("id")!!] = it } }
        root.arr("messages").forEach { messages += it.jsonObject.toMutableMap() }
    }

    // ── What tests (and the start command) do as the operator, a client or the payment provider ──

    /** Adds an order given as JSON in the data file's form: to its courier_id (order_created), or to the pool (new_order to online couriers). */
    @Synchronized fun addOrder(orderJson: String): Int {
        val o = measure(Json.parseToJsonElement(orderJson).jsonObject.toMutableMap())
        val id = o.i("id") ?: nextId(orders.keys)
        o.upd("id", id); o.putIfAbsent("status", j("created")); o.putIfAbsent("created_at", j(now()))
        orders[id] = o
        val owner = o.i("courier_id")
        if (owner != null) push(owner, "order_created", obj("id" to id, "status" to o.s("status")))
        else if (inPool(o)) onlineCouriers().forEach {
            push(it, "new_order", JsonObject(obj("order_id" to id, "pickup_address" to o["pickup_address"], "cost" to o["cost"], "partner_name" to o["partner_name"]) + eta(o, it)))
        }
        return id
    }

    /** Publishes an order to the pool; returns its id. */
    fun publishOrder(orderJson: String = "{}"): Int = addOrder(JsonObject(Json.parseToJsonElement(orderJson).jsonObject
        + mapOf("status" to j("created"), "courier_id" to JsonNull, "group_id" to JsonNull)).toString())

    /** Publishes the orders as one group, priorities in the given order (new_group to online couriers); returns the group id. */
    @Synchronized fun publishGroup(vararg orderJson: String): Int {
        val gid = nextId(orders.values.mapNotNull { it.i("group_id") })
        val parts = orderJson.map { Json.parseToJsonElement(it).jsonObject }
        parts.forEachIndexed { i, p ->
            val id = nextId(orders.keys)
            orders[id] = measure((p + obj("id" to id, "status" to "created", "group_id" to gid, "group_priority" to i + 1,
                "group_total_cost" to parts.sumOf { it.d("cost") ?: 0.0 }, "created_at" to now())).toMutableMap())
        }
        onlineCouriers().forEach { push(it, "new_group", obj("group_id" to gid, "orders_count" to parts.size)) }
        return gid
    }

    /** The operator assigns an order to a courier (order_assigned; pool_updated to the others). */
    @Synchronized fun assignOrder(orderId: Int, courierId: Int = this.courierId) {
        val o = findOrder(orderId)
        o.upd("courier_id", courierId); o.upd("status", "assigned")
        push(courierId, "order_assigned", obj("order_id" to orderId, "title" to "Вам назначен заказ",
            "body" to "Заказ №$orderId: ${o.s("pickup_address")} → ${o.s("delivery_address")}"))
        poolChanged(courierId)
    }

    /** The operator takes an order off its courier, back to the pool (order_unassigned; pool_updated to the others). */
    @Synchronized fun unassignOrder(orderId: Int) {
        val o = findOrder(orderId); val former = o.i("courier_id")!!
        o.upd("courier_id", null); o.upd("status", "created"); o.upd("out_for_delivery", false)
        push(former, "order_unassigned", obj("order_id" to orderId, "title" to "Заказ снят", "body" to "Заказ №$orderId снят с вас оператором"))
        poolChanged(former)
    }

    /** The operator deletes an order (order_removed to its courier, or to all while it was in the pool). */
    @Synchronized fun removeOrder(orderId: Int) {
        val o = orders.remove(orderId)!!
        (o.i("courier_id")?.let { listOf(it) } ?: couriers.keys).forEach { push(it, "order_removed", obj("order_id" to orderId)) }
    }

    /** The operator breaks up a published group; its orders stay in the pool (group_dissolved). */
    @Synchronized fun dissolveGroup(groupId: Int) {
        orders.values.filter { it.i("group_id") == groupId }.forEach { o -> listOf("group_id", "group_priority", "group_total_cost").forEach { o.remove(it) } }
        couriers.keys.forEach { push(it, "group_dissolved", obj("group_id" to groupId)) }
    }

    /** The operator sets a courier's balance, or one zone's (balance_updated). */
    @Synchronized fun setBalance(balance: Double, zoneId: Int? = null, courierId: Int = this.courierId) {
        val c = couriers.getValue(courierId)
        if (zoneId == null) c.upd("balance", balance)
        else c.upd("zone_balances", c.arr("zone_balances").map { z -> if (z.jsonObject.i("zone_id") == zoneId) z.jsonObject + obj("balance" to balance) else z })
        push(courierId, "balance_updated", if (zoneId == null) obj("balance" to balance) else obj("balance" to balance, "zone_id" to zoneId))
    }

    /** A news notification to every courier (notification); returns its id. */
    @Synchronized fun sendNews(title: String, body: String, type: String = "news", image: String? = null): Int {
        val id = ++newsSeq
        couriers.keys.forEach { push(it, "notification", obj("id" to "$id", "title" to title, "body" to body, "type" to type, "image" to image)) }
        return id
    }

    /** The operator writes in the courier's operator chat (chat_message); returns the message id. */
    @Synchronized fun operatorWrites(text: String, courierId: Int = this.courierId): Int =
        addMessage(courierId, "operator", null, "operator", settings.s("operator_name"), text)

    /** The order's client writes in its chat (chat_message to the order's courier); returns the message id. */
    @Synchronized fun clientWrites(orderId: Int, text: String): Int =
        findOrder(orderId).let { addMessage(it.i("courier_id")!!, "client", orderId, "client", it.s("client_name"), text) }

    /** The courier's call has come: the call check is confirmed. */
    @Synchronized fun confirmCall(checkId: String) { calls.getValue(checkId).confirmed = true }

    /** The payment provider reports a pending top-up paid: "succeeded", balance credited (balance_updated). */
    @Synchronized fun payTopup(paymentId: Int) {
        val p = payments.getValue(paymentId); check(p.s("status") == "pending")
        val cid = p.i("courier_id")!!; val c = couriers.getValue(cid); val zone = p.i("zone_id")
        setBalance((zone?.let { zoneBalance(c, it) } ?: c.d("balance")!!) + p.d("amount")!!, zone, cid)
        p.upd("status", "succeeded"); p.upd("balance", c.d("balance"))
    }

    /** The access token is expired from now on. */
    @Synchronized fun expireAccessToken(token: String) { access.getValue(token).expiresAt = 0 }

    /** The refresh token is expired from now on. */
    @Synchronized fun expireRefreshToken(token: String) { refresh.getValue(token).expiresAt = 0 }

    /** A new Android version of the app is out. */
    @Synchronized fun setAppVersion(android: String, required: Boolean) {
        appVersion = JsonObject(appVersion + obj("android" to appVersion["android"]!!.jsonObject + obj("current_version" to android), "update_required" to required))
    }

    /** A copy of the courier's stored record (password, push_token, push_platform, current_lat/lon…). */
    @Synchronized fun courier(id: Int = courierId) = JsonObject(couriers.getValue(id))

    // ── Shared by the HTTP and WebSocket sides ──

    internal fun findOrder(id: Int): Rec = orders[id] ?: throw HttpError(404, "Заказ не найден")

    internal fun inPool(o: Map<String, JsonElement>) = o.s("status") == "created" && o.i("courier_id") == null

    internal fun push(courierId: Int, event: String, data: JsonObject) = BackendServer.send(courierId, obj("event" to event, "data" to data))
    /** Offers (new_order, new_group) go to these only: an offline courier gets none. */
    private fun onlineCouriers() = couriers.filterValues { it.s("status") == "online" }.keys
    internal fun poolChanged(except: Int) = couriers.keys.filter { it != except }.forEach { push(it, "pool_updated", obj()) }

    internal fun addMessage(courierId: Int, chatType: String, orderId: Int?, role: String, name: String?, text: String): Int {
        val id = nextId(messages.mapNotNull { it.i("id") })
        val m = obj("id" to id, "chat_type" to chatType, "order_id" to orderId, "courier_id" to courierId, "sender_role" to role,
            "sender_name" to name, "text" to text, "is_read" to false, "created_at" to now())
        if (role != "courier") {
            // A reply from the other side: it has read the courier's messages of this chat (chat_read).
            val mine = messages.filter { it.i("courier_id") == courierId && it.s("chat_type") == chatType && it.i("order_id") == orderId && it.s("sender_role") == "courier" }
            if (mine.any { it.b("is_read") == false }) push(courierId, "chat_read", obj("chat_type" to chatType, "order_id" to orderId))
            mine.forEach { it.upd("is_read", true) }
            push(courierId, "chat_message", m)
        }
        messages += m.toMutableMap()
        return id
    }

    internal fun zoneBalance(c: Rec, zoneId: Int) = c.arr("zone_balances").map { it.jsonObject }.firstOrNull { it.i("zone_id") == zoneId }?.d("balance")

    /** The order's stops in route order: its points by order_index, or pickup then delivery. */
    internal fun stops(o: Map<String, JsonElement>): List<JsonObject> {
        val pts = (o["points"] as? JsonArray)?.map { it.jsonObject }?.sortedBy { it.i("order_index") ?: 0 }.orEmpty()
        return pts.ifEmpty {
            listOf(obj("point_type" to "pickup", "lat" to o.d("pickup_lat"), "lon" to o.d("pickup_lon"), "address" to o.s("pickup_address")),
                obj("point_type" to "delivery", "lat" to o.d("delivery_lat"), "lon" to o.d("delivery_lon"), "address" to o.s("delivery_address")))
        }
    }

    internal fun km(a: Map<String, JsonElement>, b: Map<String, JsonElement>): Double {
        val (la1, lo1, la2, lo2) = listOf(a.d("lat"), a.d("lon"), b.d("lat"), b.d("lon")).map { Math.toRadians(it ?: 0.0) }
        val h = sin((la2 - la1) / 2).pow(2) + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    internal fun pathKm(stops: List<Map<String, JsonElement>>) = stops.zipWithNext { a, b -> km(a, b) }.sum()
    internal fun minutes(km: Double) = round1(km / (settings.d("avg_speed_kmh") ?: 25.0) * 60)

    /** Sets distance_km and duration_min from the order's stops. */
    private fun measure(o: Rec): Rec {
        val d = pathKm(stops(o)); o.upd("distance_km", round1(d)); o.upd("duration_min", minutes(d)); return o
    }

    /** The way from the courier's last known position to the order's pickup. */
    internal fun eta(o: Map<String, JsonElement>, courierId: Int): JsonObject {
        val c = couriers.getValue(courierId); if (c.d("current_lat") == null) return obj()
        val d = km(obj("lat" to c["current_lat"], "lon" to c["current_lon"]), stops(o).first())
        return obj("pickup_distance_km" to round1(d), "pickup_duration_min" to minutes(d))
    }

    internal fun now(): String = OffsetDateTime.now(MSK).truncatedTo(ChronoUnit.SECONDS).toString()
    internal fun token(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "")
}

// ── JSON helpers ──

internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key as String to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> error("not JSON: $v")
}

internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to j(it.second) })
internal fun Rec.upd(key: String, value: Any?) { this[key] = j(value) }
internal fun Map<String, JsonElement>.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun Map<String, JsonElement>.d(key: String): Double? = s(key)?.toDoubleOrNull()
internal fun Map<String, JsonElement>.i(key: String): Int? = d(key)?.toInt()
internal fun Map<String, JsonElement>.b(key: String): Boolean? = s(key)?.toBooleanStrictOrNull()
internal fun Map<String, JsonElement>.arr(key: String): JsonArray = (this[key] as? JsonArray) ?: JsonArray(emptyList())
internal fun round1(x: Double) = (x * 10).roundToInt() / 10.0
internal fun nextId(ids: Collection<Int>) = (ids.maxOrNull() ?: 0) + 1
