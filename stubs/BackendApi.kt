// Replaces the unavailable courier backend for the tests and the start command (see
// stubs/README-section.md). This file answers the REST calls of ApiService
// (https://operator.courier.example/api/v1/...) from Backend's state.
package ru.ralvotor.courier.stubs

import java.time.Duration
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import ru.ralvotor.courier.stubs.Backend.access
import ru.ralvotor.courier.stubs.Backend.couriers
import ru.ralvotor.courier.stubs.Backend.findOrder
import ru.ralvotor.courier.stubs.Backend.inPool
import ru.ralvotor.courier.stubs.Backend.now
import ru.ralvotor.courier.stubs.Backend.orders
import ru.ralvotor.courier.stubs.Backend.push
import ru.ralvotor.courier.stubs.Backend.settings

internal object BackendApi {
    private val LABELS = mapOf("created" to "Новый", "assigned" to "Назначен", "accepted" to "Принят", "arrived" to "На месте",
        "picked_up" to "Забран", "delivered" to "Доставлен", "cancelled" to "Отменён")
    private val NEXT = mapOf("assigned" to listOf("accepted", "arrived"), "accepted" to listOf("arrived"),
        "arrived" to listOf("picked_up"), "picked_up" to listOf("delivered"))
    private val ACTIVE = listOf("assigned", "accepted", "arrived", "picked_up")

    /** One REST call; the path shape has its numbers replaced by '#'. */
    fun handle(method: String, url: HttpUrl, authorization: String?, bodyText: String): JsonElement = synchronized(Backend) {
        val seg = url.pathSegments.drop(2) // after "api", "v1"
        val shape = method + " " + seg.joinToString("/") { if (it.isNotEmpty() && it.all(Char::isDigit)) "#" else it }
        val body: JsonObject by lazy {
            runCatching { Json.parseToJsonElement(bodyText.ifBlank { "{}" }).jsonObject }.getOrNull()
                ?: throw HttpError(422, "Некорректный JSON в запросе", "body")
        }
        fun n(i: Int) = seg[i].toInt()
        fun q(name: String) = url.queryParameter(name)
        val me: Rec by lazy { caller(authorization) }
        when (shape) {
            "POST auth/send-sms" -> obj("status" to "sms_sent", "debug_code" to sendCode(phone(body)))
            "POST auth/verify-sms" -> verifySms(body)
            "POST auth/register-courier" -> registerCourier(body)
            "POST auth/login-courier-password" -> loginPassword(body)
            "GET auth/courier/config" -> settings["auth_config"]!!
            "POST auth/send-call" -> callCheck(phone(body))
            "POST auth/verify-call" -> verifyCall(body)
            "POST auth/login-or-register-courier" -> loginOrRegister(body)
            "POST auth/confirm-password-sms-courier" -> confirmSms(body)
            "POST auth/confirm-password-call" -> confirmCall(body)
            "POST auth/refresh" -> refresh(body)
            "POST auth/courier/set-password" -> { me.upd("password", newPassword(body)); courierJson(me) }
            "GET app-version" -> Backend.appVersion
            "GET orders/courier/my" -> j(orders.values.filter { it.i("courier_id") == me.i("id") })
            "GET orders/courier/published" -> j(orders.values.filter { inPool(it) && it.i("id") !in declinedBy(me) }.map { Backend.withEta(it, me.i("id")!!) })
            "POST orders/#/respond" -> respond(me, findOrder(n(1)), q("courier_id"), q("response"))
            "POST orders/groups/#/accept" -> acceptGroup(me, n(2), q("courier_id"))
            "GET orders/groups/#/route" -> groupRoute(me, n(2))
            "POST orders/#/out-for-delivery" -> outForDelivery(me, n(1), q("courier_id"))
            "PUT orders/#/status" -> setStatus(me, n(1), body.s("status") ?: throw HttpError(422, "Не указан статус", "status"))
            "GET orders/#/route" -> {
                val stops = Backend.stops(visible(me, n(1))); val km = Backend.pathKm(stops)
                obj("route_coords" to stops.map { listOf(it.d("lat"), it.d("lon")) }, "distance_km" to round1(km), "duration_min" to Backend.minutes(km))
            }
            "POST tracking/location" -> location(me, body.d("lat"), body.d("lon"))
            "GET couriers/profile" -> courierJson(me)
            "POST couriers/profile/deactivate" -> deactivate(me)
            "PATCH couriers/profile/status" -> shift(me, body.s("status"))
            "POST couriers/profile/push-token" -> {
                me.upd("push_token", required(body, "token", "Не передан токен")); me.upd("push_platform", required(body, "platform", "Не указана платформа"))
                obj("token" to me.s("push_token"), "platform" to me.s("push_platform"))
            }
            "GET couriers/profile/stats" -> stats(me)
            "GET couriers/profile/earnings-detail" -> obj("items" to earnings(me).sortedByDescending { it.s("delivered_at") })
            "GET couriers/profile/balance" -> balance(me)
            "POST couriers/profile/balance/topup" -> topup(me, body)
            "GET couriers/profile/balance/topup/#" -> payment(me, n(4))
            "GET chat/courier/messages" -> readChat(me, chatType(q("chat_type")), q("order_id"))
            "POST chat/courier/messages" -> writeChat(me, chatType(q("chat_type")), body)
            "GET chat/courier/unread-count" -> obj("client" to unread(me, "client"), "operator" to unread(me, "operator"))
            "GET maps/config" -> { caller(authorization); obj("cities" to settings.arr("cities").map { MapFiles.cityJson(it.jsonObject) }) }
            else -> throw HttpError(404, "Не найдено")
        }
    }

    /** The courier whose access token came with the call (a Bearer header checked against the issued ones). */
    fun caller(authorization: String?): Rec {
        val t = authorization?.removePrefix("Bearer ")?.trim() ?: throw HttpError(401, "Требуется авторизация")
        val tok = access[t] ?: throw HttpError(401, "Недействительный токен")
        if (tok.expiresAt < System.currentTimeMillis()) throw HttpError(401, "Срок действия токена истёк")
        return couriers.getValue(tok.courierId)
    }

    // ── Auth ──

    private fun phone(b: JsonObject): String {
        val digits = required(b, "phone", "Укажите номер телефона").filter(Char::isDigit)
        if (digits.length != 11 || digits[0] !in "78") throw HttpError(422, "Некорректный номер телефона", "phone")
        return "+7" + digits.substring(1)
    }

    private fun required(b: JsonObject, key: String, msg: String) = b.s(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(422, msg, key)
    private fun byPhone(phone: String) = couriers.values.firstOrNull { it.s("phone") == phone }
    private val auth get() = settings["auth_config"]!!.jsonObject

    private fun sendCode(phone: String): String = (1000..9999).random().toString().also { Backend.smsCodes[phone] = it }

    private fun useCode(phone: String, code: String?) {
        if (code.isNullOrBlank()) throw HttpError(422, "Введите код из SMS", "code")
        if (Backend.smsCodes[phone] != code.trim()) throw HttpError(400, "Неверный код")
        Backend.smsCodes.remove(phone)
    }

    private fun callCheck(phone: String): JsonObject {
        val id = Backend.token("chk_"); val ttl = settings.i("call_ttl_sec") ?: 300
        Backend.calls[id] = Backend.Call(phone, System.currentTimeMillis() + ttl * 1000L)
        val d = settings.s("call_phone")!!.filter(Char::isDigit)
        return obj("status" to "call_pending", "check_id" to id, "call_phone" to "+$d", "ttl" to ttl,
            "call_phone_pretty" to "+${d[0]} (${d.substring(1, 4)}) ${d.substring(4, 7)}-${d.substring(7, 9)}-${d.substring(9)}")
    }

    /** The call check, or null while the call has not come. */
    private fun confirmedCall(checkId: String): Backend.Call? {
        val c = Backend.calls[checkId] ?: throw HttpError(404, "Проверка звонка не найдена")
        if (c.expiresAt < System.currentTimeMillis()) { Backend.calls.remove(checkId); throw HttpError(400, "Время ожидания звонка истекло. Запросите новый звонок") }
        return c.takeIf { it.confirmed }
    }

    private fun active(c: Rec): Rec = if (c.b("is_active") == false) throw HttpError(403, "Аккаунт деактивирован") else c

    private fun tokens(c: Rec): JsonObject {
        val id = c.i("id")!!; val at = Backend.token("at_"); val rt = Backend.token("rt_"); val now = System.currentTimeMillis()
        access[at] = Backend.Tok(id, now + (settings.i("access_ttl_sec") ?: 3600) * 1000L)
        Backend.refresh[rt] = Backend.Tok(id, now + (settings.i("refresh_ttl_sec") ?: 2592000) * 1000L)
        return obj("access_token" to at, "refresh_token" to rt, "token_type" to "bearer")
    }

    private fun newPassword(b: JsonObject): String {
        val p = required(b, "password", "Введите пароль"); val min = auth.i("password_min_length") ?: 6
        if (p.length < min) throw HttpError(422, "Пароль должен быть не короче $min символов", "password")
        return p
    }

    private fun newCourier(phone: String, b: JsonObject, password: String?): Rec {
        if (auth.b("registration_disabled") == true) throw HttpError(403, "Регистрация новых курьеров отключена")
        val id = nextId(couriers.keys)
        val zones = settings.arr("zones").mapIndexed { i, z -> obj("zone_id" to z.jsonObject.i("zone_id"), "balance" to 0.0, "is_primary" to (i == 0)) }
        val c = obj("id" to id, "phone" to phone, "password" to password, "first_name" to required(b, "first_name", "Введите имя"),
            "middle_name" to b.s("middle_name"), "last_name" to required(b, "last_name", "Введите фамилию"), "status" to "offline",
            "transport_type" to "", "vehicle_type" to "", "rating" to 0.0, "is_active" to true, "balance" to 0.0,
            "commission_percent" to settings.arr("zones").firstOrNull()?.jsonObject?.d("commission_percent"),
            "zone_balances" to zones, "registered_at" to now(), "shifts_count" to 0, "shift_minutes" to 0).toMutableMap()
        couriers[id] = c
        Backend.verifiedPhones.remove(phone)
        return c
    }

    private fun hasName(b: JsonObject) = !b.s("first_name").isNullOrBlank() && !b.s("last_name").isNullOrBlank()

    private fun verifySms(b: JsonObject): JsonObject {
        val phone = phone(b); useCode(phone, b.s("code"))
        val c = byPhone(phone) ?: return obj("needs_registration" to true).also { Backend.verifiedPhones += phone }
        return JsonObject(tokens(active(c)) + ("needs_registration" to j(false)))
    }

    private fun verifyCall(b: JsonObject): JsonObject {
        val id = required(b, "check_id", "Не передан идентификатор проверки")
        val call = confirmedCall(id) ?: return obj("status" to "pending")
        Backend.calls.remove(id)
        val c = byPhone(call.phone)
            ?: return obj("status" to "confirmed", "needs_registration" to true).also { Backend.verifiedPhones += call.phone }
        return JsonObject(tokens(active(c)) + mapOf("status" to j("confirmed"), "needs_registration" to j(false)))
    }

    private fun registerCourier(b: JsonObject): JsonObject {
        val phone = phone(b)
        if (byPhone(phone) != null) throw HttpError(409, "Курьер с этим номером уже зарегистрирован")
        if (phone !in Backend.verifiedPhones) throw HttpError(403, "Сначала подтвердите номер телефона")
        return tokens(newCourier(phone, b, null))
    }

    private fun loginPassword(b: JsonObject): JsonObject {
        val c = byPhone(phone(b)); val p = required(b, "password", "Введите пароль")
        if (c == null || c.s("password") == null || c.s("password") != p) throw HttpError(401, "Неверный номер телефона или пароль")
        return tokens(active(c))
    }

    private fun loginOrRegister(b: JsonObject): JsonObject {
        val phone = phone(b); val c = byPhone(phone)?.let(::active); val password = required(b, "password", "Введите пароль")
        if (c?.s("password") != null) {
            if (c.s("password") != password) throw HttpError(401, "Неверный пароль")
            return JsonObject(tokens(c) + ("status" to j("logged_in")))
        }
        newPassword(b)
        val methods = auth.arr("verify_methods").map { it.jsonPrimitive.content }
        if (c == null && auth.b("registration_disabled") == true) throw HttpError(403, "Регистрация новых курьеров отключена")
        if (c == null && !hasName(b)) return obj("status" to "need_name", "reason" to "new_courier", "methods" to methods)
        val reason = if (c == null) "new_courier" else "no_password"
        return when (b.s("method") ?: auth.s("default_verify_method")) {
            !in methods -> throw HttpError(422, "Способ подтверждения недоступен", "method")
            "sms" -> obj("status" to "sms_sent", "reason" to reason, "debug_code" to sendCode(phone))
            else -> JsonObject(callCheck(phone) + ("reason" to j(reason)))
        }
    }

    /** Sets the password of the phone's courier, registering one when the phone is new. */
    private fun setPasswordOf(phone: String, b: JsonObject, password: String): Rec {
        val c = byPhone(phone)?.let(::active) ?: newCourier(phone, b, password)
        c.upd("password", password); return c
    }

    private fun confirmSms(b: JsonObject): JsonObject {
        val phone = phone(b); val password = newPassword(b)
        if (byPhone(phone) == null && !hasName(b)) throw HttpError(422, "Введите имя и фамилию", "first_name")
        useCode(phone, b.s("code"))
        return tokens(setPasswordOf(phone, b, password))
    }

    private fun confirmCall(b: JsonObject): JsonObject {
        val id = required(b, "check_id", "Не передан идентификатор проверки"); val password = newPassword(b)
        val call = confirmedCall(id) ?: return obj("status" to "pending")
        if (byPhone(call.phone) == null && !hasName(b)) return obj("status" to "need_name", "reason" to "new_courier")
        Backend.calls.remove(id)
        return JsonObject(tokens(setPasswordOf(call.phone, b, password)) + ("status" to j("logged_in")))
    }

    private fun refresh(b: JsonObject): JsonObject {
        val tok = Backend.refresh.remove(required(b, "refresh_token", "Не передан refresh_token"))
        if (tok == null || tok.expiresAt < System.currentTimeMillis() || couriers[tok.courierId]?.b("is_active") == false)
            throw HttpError(401, "Сессия истекла. Войдите снова")
        Backend.refreshCount++
        return tokens(couriers.getValue(tok.courierId))
    }

    // ── Orders ──

    private fun declinedBy(me: Rec) = Backend.declined.getOrPut(me.i("id")!!) { HashSet() }

    private fun self(me: Rec, courierId: String?) {
        if (courierId == null) throw HttpError(422, "Не указан курьер", "courier_id")
        if (courierId.toIntOrNull() != me.i("id")) throw HttpError(403, "Нельзя действовать от имени другого курьера")
    }

    private fun canTake(me: Rec) {
        val rules = settings["balance_rules"]!!.jsonObject
        if (rules.b("allow_negative") != true && me.d("balance")!! < rules.d("min_balance")!!)
            throw HttpError(403, "Недостаточно средств на балансе. Пополните баланс, чтобы брать заказы")
    }

    /** Gives pool orders to the courier; the other couriers' pools change. */
    private fun take(me: Rec, list: List<Rec>) {
        val id = me.i("id")!!
        list.forEach { it.upd("courier_id", id); it.upd("status", "accepted"); push(id, "order_updated", obj("id" to it.i("id"), "status" to "accepted")) }
        couriers.keys.filter { it != id }.forEach { push(it, "pool_updated", obj()) }
    }

    private fun respond(me: Rec, o: Rec, courierId: String?, response: String?): JsonElement {
        self(me, courierId)
        if (response !in listOf("accepted", "declined")) throw HttpError(422, "Ответ должен быть accepted или declined", "response")
        if (!inPool(o) || o.i("id") in declinedBy(me)) throw HttpError(409, "Заказ уже недоступен")
        if (response == "declined") { declinedBy(me) += o.i("id")!!; push(me.i("id")!!, "pool_updated", obj()) }
        else if (o.i("group_id") != null) throw HttpError(409, "Заказ входит в группу — примите группу целиком")
        else { canTake(me); take(me, listOf(o)) }
        return JsonObject(o)
    }

    private fun acceptGroup(me: Rec, groupId: Int, courierId: String?): JsonElement {
        self(me, courierId)
        val list = orders.values.filter { it.i("group_id") == groupId }.ifEmpty { throw HttpError(404, "Группа не найдена") }
        if (!list.all { inPool(it) }) throw HttpError(409, "Группа уже недоступна")
        canTake(me); take(me, list)
        return obj("group_id" to groupId, "orders" to list)
    }

    /** An order the courier may look at: their own or one in the pool. */
    private fun visible(me: Rec, id: Int): Rec = findOrder(id).takeIf { it.i("courier_id") == me.i("id") || inPool(it) }
        ?: throw HttpError(404, "Заказ не найден")

    private fun mine(me: Rec, id: Int): Rec = findOrder(id).takeIf { it.i("courier_id") == me.i("id") }
        ?: throw HttpError(403, "Заказ назначен другому курьеру")

    private fun groupRoute(me: Rec, groupId: Int): JsonObject {
        val list = orders.values.filter { it.i("group_id") == groupId && (it.i("courier_id") == me.i("id") || inPool(it)) }
            .sortedWith(compareBy({ it.i("group_priority") ?: Int.MAX_VALUE }, { it.i("id") }))
            .ifEmpty { throw HttpError(404, "Группа не найдена") }
        val all = list.flatMap { o -> Backend.stops(o).map { JsonObject(it + ("order_id" to j(o.i("id")))) } }
        val points = all.filter { it.s("point_type") == "pickup" } + all.filter { it.s("point_type") != "pickup" }
        val km = Backend.pathKm(points)
        return obj("total_distance_km" to round1(km), "total_duration_min" to Backend.minutes(km),
            "route_coords" to points.map { listOf(it.d("lat"), it.d("lon")) },
            "points" to points.map { obj("order_id" to it.i("order_id"), "point_type" to if (it.s("point_type") == "intermediate") "stop" else it.s("point_type"),
                "lat" to it.d("lat"), "lon" to it.d("lon"), "address" to it.s("address")) })
    }

    private fun outForDelivery(me: Rec, id: Int, courierId: String?): JsonElement {
        self(me, courierId); val o = mine(me, id)
        if (o.s("status") !in ACTIVE) throw HttpError(409, "Заказ уже завершён")
        o.upd("out_for_delivery", true)
        push(me.i("id")!!, "order_updated", obj("id" to id, "status" to o.s("status")))
        return JsonObject(o)
    }

    private fun setStatus(me: Rec, id: Int, status: String): JsonElement {
        if (status !in LABELS) throw HttpError(422, "Неизвестный статус заказа", "status")
        val o = mine(me, id); val cur = o.s("status")!!
        if (status !in NEXT[cur].orEmpty()) throw HttpError(409, "Нельзя перевести заказ из статуса «${LABELS[cur] ?: cur}» в «${LABELS[status]}»")
        o.upd("status", status)
        val cid = me.i("id")!!
        push(cid, "order_updated", obj("id" to id, "status" to status))
        if (status == "delivered") {
            o.upd("delivered_at", now())
            val left = me.d("balance")!! - commission(me, o)
            me.upd("balance", left); push(cid, "balance_updated", obj("balance" to left))
        }
        return JsonObject(o)
    }

    private fun commission(me: Rec, o: Map<String, JsonElement>) = round1((o.d("cost") ?: 0.0) * (me.d("commission_percent") ?: 0.0) / 100)

    // ── Courier ──

    private fun courierJson(c: Rec) = JsonObject(listOf("id", "phone", "first_name", "middle_name", "last_name", "status", "transport_type",
        "vehicle_type", "rating", "is_active", "current_lat", "current_lon", "balance", "commission_percent").associateWith { c[it] ?: j(null) } +
        ("has_password" to j(c.s("password") != null)))

    private fun location(me: Rec, lat: Double?, lon: Double?): JsonObject {
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) throw HttpError(422, "Некорректные координаты", "lat")
        me.upd("current_lat", lat); me.upd("current_lon", lon)
        return obj("lat" to lat, "lon" to lon)
    }

    private fun deactivate(me: Rec): JsonObject {
        shift(me, "offline"); me.upd("is_active", false)
        val id = me.i("id")!!
        access.values.removeIf { it.courierId == id }; Backend.refresh.values.removeIf { it.courierId == id }
        BackendServer.closeSessions(id)
        return courierJson(me)
    }

    /** Opens or closes the courier's shift. */
    private fun shift(me: Rec, status: String?): JsonObject {
        if (status !in listOf("online", "offline")) throw HttpError(422, "Статус должен быть online или offline", "status")
        val since = me.d("online_since")?.toLong()
        if (status == "online" && since == null) { me.upd("online_since", System.currentTimeMillis()); me.upd("shifts_count", (me.i("shifts_count") ?: 0) + 1) }
        if (status == "offline" && since != null) { me.upd("shift_minutes", (me.i("shift_minutes") ?: 0) + currentShift(me)); me.remove("online_since") }
        me.upd("status", status)
        return courierJson(me)
    }

    private fun currentShift(me: Rec) = me.d("online_since")?.let { ((System.currentTimeMillis() - it) / 60000).toInt() } ?: 0

    private fun earnings(me: Rec) = orders.values.filter { it.i("courier_id") == me.i("id") && it.s("status") == "delivered" }.map { o ->
        val earned = o.d("cost") ?: 0.0; val fee = commission(me, o)
        obj("order_id" to o.i("id"), "external_number" to o.s("external_id"), "address" to o.s("delivery_address"),
            "delivered_at" to o.s("delivered_at"), "earned" to earned, "commission" to fee, "net" to round1(earned - fee))
    }

    private fun stats(me: Rec): JsonObject {
        val today = OffsetDateTime.now(Backend.MSK)
        val items = earnings(me).map { it to OffsetDateTime.parse(it.s("delivered_at")).atZoneSameInstant(Backend.MSK) }
        fun sum(f: (java.time.ZonedDateTime) -> Boolean) = round1(items.filter { f(it.second) }.sumOf { it.first.d("earned")!! })
        val current = currentShift(me); val total = (me.i("shift_minutes") ?: 0) + current
        val since = me.s("registered_at")?.let { Duration.between(OffsetDateTime.parse(it), today).toDays() / 365.25 } ?: 0.0
        return obj("total_orders" to items.size, "total_earned" to sum { true }, "total_online_minutes" to total, "experience_years" to round1(since),
            "today_orders" to items.count { it.second.toLocalDate() == today.toLocalDate() }, "today_earned" to sum { it.toLocalDate() == today.toLocalDate() },
            "month_earned" to sum { it.year == today.year && it.month == today.month }, "year_earned" to sum { it.year == today.year },
            "shifts_count" to (me.i("shifts_count") ?: 0), "total_shift_minutes" to total, "current_shift_minutes" to current, "rating" to me.d("rating"))
    }

    private fun balance(me: Rec): JsonObject {
        val zones = settings.arr("zones").map { it.jsonObject }.associateBy { it.i("zone_id") }
        val rows = me.arr("zone_balances").map { it.jsonObject }
        return JsonObject(settings["balance_rules"]!!.jsonObject + obj("balance" to me.d("balance"), "commission_percent" to me.d("commission_percent"),
            "primary_zone_id" to rows.firstOrNull { it.b("is_primary") == true }?.i("zone_id"),
            "zone_balances" to rows.map { z -> JsonObject(z + obj("zone_name" to zones[z.i("zone_id")]?.s("zone_name"), "is_primary" to (z.b("is_primary") == true),
                "commission_percent" to zones[z.i("zone_id")]?.d("commission_percent"))) }))
    }

    private fun topup(me: Rec, b: JsonObject): JsonObject {
        val rules = settings["balance_rules"]!!.jsonObject
        if (rules.b("topup_enabled") != true) throw HttpError(403, "Пополнение баланса недоступно")
        val amount = b.d("amount")?.takeIf { it > 0 } ?: throw HttpError(422, "Сумма пополнения должна быть больше нуля", "amount")
        val provider = b.s("provider")?.takeIf { p -> rules.arr("providers").any { it.jsonPrimitive.content == p } }
            ?: throw HttpError(422, "Способ оплаты недоступен", "provider")
        val zone = b.i("zone_id")?.also { if (Backend.zoneBalance(me, it) == null) throw HttpError(404, "Зона не найдена") }
        val id = nextId(Backend.payments.keys)
        Backend.payments[id] = obj("payment_id" to id, "courier_id" to me.i("id"), "zone_id" to zone, "provider" to provider, "amount" to amount,
            "status" to "pending", "balance" to me.d("balance"), "created_at" to now()).toMutableMap()
        return payment(me, id)
    }

    private fun payment(me: Rec, id: Int): JsonObject {
        val p = Backend.payments[id]?.takeIf { it.i("courier_id") == me.i("id") } ?: throw HttpError(404, "Платёж не найден")
        return JsonObject(p.filterKeys { it in listOf("payment_id", "provider", "amount", "status", "balance") })
    }

    // ── Chat ──

    private fun chatType(t: String?) = t?.takeIf { it in listOf("operator", "client") } ?: throw HttpError(422, "Неизвестный тип чата", "chat_type")

    private fun chatOrder(me: Rec, type: String, orderId: Int?): Int? {
        if (type == "operator") return null
        if (orderId == null) throw HttpError(422, "Не указан заказ", "order_id")
        mine(me, orderId); return orderId
    }

    private fun chat(me: Rec, type: String, orderId: Int?) = Backend.messages.filter {
        it.i("courier_id") == me.i("id") && it.s("chat_type") == type && (type == "operator" || it.i("order_id") == orderId)
    }

    /** The chat's messages; the courier has now read the other side's (chat_read). */
    private fun readChat(me: Rec, type: String, orderParam: String?): JsonElement {
        val orderId = chatOrder(me, type, orderParam?.let { it.toIntOrNull() ?: throw HttpError(422, "Некорректный номер заказа", "order_id") })
        val list = chat(me, type, orderId)
        val unread = list.filter { it.s("sender_role") != "courier" && it.b("is_read") == false }
        unread.forEach { it.upd("is_read", true) }
        if (unread.isNotEmpty()) push(me.i("id")!!, "chat_read", obj("chat_type" to type, "order_id" to orderId))
        return j(list.map { JsonObject(it) })
    }

    private fun writeChat(me: Rec, type: String, b: JsonObject): JsonElement {
        val text = required(b, "text", "Введите текст сообщения").trim()
        val orderId = chatOrder(me, type, b.i("order_id"))
        val name = listOfNotNull(me.s("first_name"), me.s("last_name")).joinToString(" ")
        val id = Backend.addMessage(me.i("id")!!, type, orderId, "courier", name, text)
        return JsonObject(Backend.messages.last { it.i("id") == id })
    }

    private fun unread(me: Rec, type: String) = Backend.messages.count {
        it.i("courier_id") == me.i("id") && it.s("chat_type") == type && it.s("sender_role") != "courier" && it.b("is_read") == false
    }
}
