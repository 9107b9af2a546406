// Replaces the unavailable courier backend for the tests and the start command (stubs/README-section.md):
// the REST calls of ApiService (https://operator.courier.example/api/v1/...), answered from Backend's state.
package ru.ralvotor.courier.stubs

import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZonedDateTime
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

/**
 * Answers the courier app's REST calls from the shared state in Backend, one call at a time under
 * a lock on Backend. handle turns the path after api/v1 into a key with each all-digit segment as
 * '#', so "PUT orders/15/status" matches "PUT orders/#/status", and an unknown key gives 404. The
 * body and the calling courier are lazy: the body is parsed only by routes that read it (blank
 * counts as {}, bad JSON gives 422), and only routes that use me need a valid Bearer token.
 * Failures come back as HttpError, and the SMS code is returned in debug_code.
 */
internal object BackendApi {
    private val LABELS = mapOf("created" to "Новый", "assigned" to "Назначен", "accepted" to "Принят", "arrived" to "На месте",
        "picked_up" to "Забран", "delivered" to "Доставлен", "cancelled" to "Отменён")
    private val NEXT = mapOf("assigned" to listOf("accepted", "arrived"), "accepted" to listOf("arrived"),
        "arrived" to listOf("picked_up"), "picked_up" to listOf("delivered"))
    private val auth get() = settings["auth_config"]!!.jsonObject
    private val rules get() = settings["balance_rules"]!!.jsonObject
    private val Rec.id get() = i("id")!!

    /** One REST call, chosen by method and path with its numbers as '#'. */
    fun handle(method: String, url: HttpUrl, authorization: String?, bodyText: String): JsonElement = synchronized(Backend) {
        val seg = url.pathSegments.drop(2) // after api/v1
        val b: JsonObject by lazy {
            runCatching { Json.parseToJsonElement(bodyText.ifBlank { "{}" }).jsonObject }.getOrNull() ?: throw HttpError(422, "Некорректный JSON", "body")
        }
        val me: Rec by lazy { caller(authorization) }
        fun n(i: Int) = seg[i].toInt()
        fun q(name: String) = url.queryParameter(name)
        when (method + " " + seg.joinToString("/") { if (it.isNotEmpty() && it.all(Char::isDigit)) "#" else it }) {
            "POST auth/send-sms" -> obj("status" to "sms_sent", "debug_code" to sendCode(phone(b)))
            "POST auth/verify-sms" -> verifySms(b)
            "POST auth/register-courier" -> registerCourier(b)
            "POST auth/login-courier-password" -> loginPassword(b)
            "GET auth/courier/config" -> auth
            "POST auth/send-call" -> callCheck(phone(b))
            "POST auth/verify-call" -> verifyCall(b)
            "POST auth/login-or-register-courier" -> loginOrRegister(b)
            "POST auth/confirm-password-sms-courier" -> confirmSms(b)
            "POST auth/confirm-password-call" -> confirmCall(b)
            "POST auth/refresh" -> refresh(b)
            "POST auth/courier/set-password" -> { me.upd("password", newPassword(b)); courierJson(me) }
            "GET app-version" -> Backend.appVersion
            "GET orders/courier/my" -> j(orders.values.filter { it.i("courier_id") == me.id })
            "GET orders/courier/published" -> j(orders.values.filter { inPool(it) && it.id !in declined(me) }.map { JsonObject(it + Backend.eta(it, me.id)) })
            "POST orders/#/respond" -> respond(me, findOrder(n(1)), q("courier_id"), q("response"))
            "POST orders/groups/#/accept" -> acceptGroup(me, n(2), q("courier_id"))
            "GET orders/groups/#/route" -> groupRoute(me, n(2))
            "POST orders/#/out-for-delivery" -> outForDelivery(me, n(1), q("courier_id"))
            "PUT orders/#/status" -> setStatus(me, n(1), b.s("status"))
            "GET orders/#/route" -> {
                val o = findOrder(n(1)).takeIf { it.i("courier_id") == me.id || inPool(it) } ?: throw HttpError(404, "Заказ не найден")
                val stops = Backend.stops(o); val km = Backend.pathKm(stops)
                obj("route_coords" to stops.map { listOf(it.d("lat"), it.d("lon")) }, "distance_km" to round1(km), "duration_min" to Backend.minutes(km))
            }
            "POST tracking/location" -> location(me, b.d("lat"), b.d("lon"))
            "GET couriers/profile" -> courierJson(me)
            "POST couriers/profile/deactivate" -> deactivate(me)
            "PATCH couriers/profile/status" -> shift(me, b.s("status"))
            "POST couriers/profile/push-token" -> {
                me.upd("push_token", required(b, "token", "Не передан токен")); me.upd("push_platform", required(b, "platform", "Не указана платформа"))
                obj("token" to me.s("push_token"), "platform" to me.s("push_platform"))
            }
            "GET couriers/profile/stats" -> stats(me)
            "GET couriers/profile/earnings-detail" -> obj("items" to earnings(me).sortedByDescending { it.s("delivered_at") })
            "GET couriers/profile/balance" -> balance(me)
            "POST couriers/profile/balance/topup" -> topup(me, b)
            "GET couriers/profile/balance/topup/#" -> payment(me, n(4))
            "GET chat/courier/messages" -> readChat(me, chatType(q("chat_type")), q("order_id"))
            "POST chat/courier/messages" -> writeChat(me, chatType(q("chat_type")), b)
            "GET chat/courier/unread-count" -> obj("client" to unread(me, "client").size, "operator" to unread(me, "operator").size)
            "GET maps/config" -> { caller(authorization); obj("cities" to settings.arr("cities").map { MapFiles.cityJson(it.jsonObject) }) }
            else -> throw HttpError(404, "Не найдено")
        }
    }

    /** The courier whose access token came in the Bearer header. */
    fun caller(authorization: String?): Rec {
        val tok = access[authorization?.removePrefix("Bearer ") ?: throw HttpError(401, "Требуется авторизация")]
            ?: throw HttpError(401, "Недействительный токен")
        if (tok.expiresAt < System.currentTimeMillis()) throw HttpError(401, "Срок действия токена истёк")
        return couriers.getValue(tok.courierId)
    }

    // ── Auth ──

    private fun required(b: JsonObject, key: String, msg: String) = b.s(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(422, msg, key)
    private fun byPhone(phone: String) = couriers.values.firstOrNull { it.s("phone") == phone }?.also {
        if (it.b("is_active") == false) throw HttpError(403, "Аккаунт деактивирован")
    }
    private fun hasName(b: JsonObject) = auth.b("require_name_on_register") == false || !b.s("first_name").isNullOrBlank() && !b.s("last_name").isNullOrBlank()

    private fun phone(b: JsonObject): String {
        val digits = required(b, "phone", "Укажите номер телефона").filter(Char::isDigit)
        if (digits.length != 11 || digits[0] !in "78") throw HttpError(422, "Некорректный номер телефона", "phone")
        return "+7" + digits.substring(1)
    }

    private fun sendCode(phone: String) = (1000..9999).random().toString().also { Backend.smsCodes[phone] = it }

    private fun useCode(phone: String, code: String?) {
        if (code.isNullOrBlank() || Backend.smsCodes[phone] != code.trim()) throw HttpError(400, "Неверный код")
        Backend.smsCodes.remove(phone)
    }

    private fun callCheck(phone: String): JsonObject {
        val id = Backend.token("chk_"); val ttl = settings.i("call_ttl_sec") ?: 300; val d = settings.s("call_phone")!!.filter(Char::isDigit)
        Backend.calls[id] = Backend.Call(phone, System.currentTimeMillis() + ttl * 1000L)
        return obj("status" to "call_pending", "check_id" to id, "call_phone" to "+$d", "ttl" to ttl,
            "call_phone_pretty" to "+${d[0]} (${d.substring(1, 4)}) ${d.substring(4, 7)}-${d.substring(7, 9)}-${d.substring(9)}")
    }

    /** The call check, or null while the call has not come. */
    private fun confirmedCall(b: JsonObject): Backend.Call? {
        val c = Backend.calls[required(b, "check_id", "Не передан check_id")] ?: throw HttpError(404, "Проверка звонка не найдена")
        if (c.expiresAt < System.currentTimeMillis()) throw HttpError(400, "Время ожидания звонка истекло. Запросите новый звонок")
        return c.takeIf { it.confirmed }
    }

    private fun tokens(c: Rec, vararg extra: Pair<String, Any?>): JsonObject {
        val at = Backend.token("at_"); val rt = Backend.token("rt_"); val now = System.currentTimeMillis()
        access[at] = Backend.Tok(c.id, now + (settings.i("access_ttl_sec") ?: 3600) * 1000L)
        Backend.refresh[rt] = Backend.Tok(c.id, now + (settings.i("refresh_ttl_sec") ?: 2592000) * 1000L)
        return obj("access_token" to at, "refresh_token" to rt, "token_type" to "bearer", *extra)
    }

    private fun newPassword(b: JsonObject): String {
        val p = required(b, "password", "Введите пароль"); val min = auth.i("password_min_length") ?: 6
        if (p.length < min) throw HttpError(422, "Пароль должен быть не короче $min символов", "password")
        return p
    }

    /** The phone's courier, registered now if the phone is new; with the password when one is given. */
    private fun courierOf(phone: String, b: JsonObject, password: String?): Rec {
        val c = byPhone(phone) ?: run {
            if (auth.b("registration_disabled") == true) throw HttpError(403, "Регистрация новых курьеров отключена")
            if (!hasName(b)) throw HttpError(422, "Введите имя и фамилию", "first_name")
            val zones = settings.arr("zones").mapIndexed { i, z -> obj("zone_id" to z.jsonObject.i("zone_id"), "balance" to 0.0, "is_primary" to (i == 0)) }
            obj("id" to nextId(couriers.keys), "phone" to phone, "first_name" to b.s("first_name").orEmpty(), "middle_name" to b.s("middle_name"),
                "last_name" to b.s("last_name").orEmpty(), "status" to "offline", "transport_type" to "", "vehicle_type" to "", "rating" to 0.0,
                "is_active" to true, "balance" to 0.0, "commission_percent" to settings.arr("zones").firstOrNull()?.jsonObject?.d("commission_percent"),
                "zone_balances" to zones, "registered_at" to now(), "shifts_count" to 0, "shift_minutes" to 0).toMutableMap().also { couriers[it.id] = it }
        }
        if (password != null) c.upd("password", password)
        Backend.verifiedPhones.remove(phone)
        return c
    }

    private fun verifySms(b: JsonObject): JsonObject {
        val phone = phone(b); useCode(phone, b.s("code"))
        val c = byPhone(phone) ?: return obj("needs_registration" to true).also { Backend.verifiedPhones += phone }
        return tokens(c, "needs_registration" to false)
    }

    private fun verifyCall(b: JsonObject): JsonObject {
        val call = confirmedCall(b) ?: return obj("status" to "pending")
        Backend.calls.values.remove(call)
        val c = byPhone(call.phone) ?: return obj("status" to "confirmed", "needs_registration" to true).also { Backend.verifiedPhones += call.phone }
        return tokens(c, "status" to "confirmed", "needs_registration" to false)
    }

    private fun registerCourier(b: JsonObject): JsonObject {
        val phone = phone(b)
        if (byPhone(phone) != null) throw HttpError(409, "Курьер с этим номером уже зарегистрирован")
        if (phone !in Backend.verifiedPhones) throw HttpError(403, "Сначала подтвердите номер телефона")
        return tokens(courierOf(phone, b, null))
    }

    private fun loginPassword(b: JsonObject): JsonObject {
        if (auth.b("password_login") == false) throw HttpError(403, "Вход по паролю отключён")
        val c = byPhone(phone(b))
        if (c == null || c.s("password") != required(b, "password", "Введите пароль")) throw HttpError(401, "Неверный номер телефона или пароль")
        return tokens(c)
    }

    /** logged_in with the right password; else the phone is checked first: need_name, sms_sent or call_pending. */
    private fun loginOrRegister(b: JsonObject): JsonObject {
        val phone = phone(b); val c = byPhone(phone); val password = required(b, "password", "Введите пароль")
        if (c?.s("password") != null) {
            if (c.s("password") != password) throw HttpError(401, "Неверный пароль")
            return tokens(c, "status" to "logged_in")
        }
        newPassword(b)
        if (c == null && auth.b("registration_disabled") == true) throw HttpError(403, "Регистрация новых курьеров отключена")
        if (c == null && !hasName(b)) return obj("status" to "need_name")
        return when (b.s("method") ?: auth.s("default_verify_method")) {
            !in auth.arr("verify_methods").map { it.jsonPrimitive.content } -> throw HttpError(422, "Способ подтверждения недоступен", "method")
            "sms" -> obj("status" to "sms_sent", "debug_code" to sendCode(phone))
            else -> callCheck(phone)
        }
    }

    private fun confirmSms(b: JsonObject): JsonObject {
        val phone = phone(b); val password = newPassword(b)
        if (byPhone(phone) == null && !hasName(b)) throw HttpError(422, "Введите имя и фамилию", "first_name")
        useCode(phone, b.s("code"))
        return tokens(courierOf(phone, b, password))
    }

    private fun confirmCall(b: JsonObject): JsonObject {
        val password = newPassword(b)
        val call = confirmedCall(b) ?: return obj("status" to "pending")
        if (byPhone(call.phone) == null && !hasName(b)) return obj("status" to "need_name")
        Backend.calls.values.remove(call)
        return tokens(courierOf(call.phone, b, password), "status" to "logged_in")
    }

    private fun refresh(b: JsonObject): JsonObject {
        val tok = Backend.refresh.remove(required(b, "refresh_token", "Не передан refresh_token"))
        if (tok == null || tok.expiresAt < System.currentTimeMillis() || couriers[tok.courierId]?.b("is_active") == false)
            throw HttpError(401, "Сессия истекла. Войдите снова")
        Backend.refreshCount++
        return tokens(couriers.getValue(tok.courierId))
    }

    // ── Orders ──

    private fun declined(me: Rec) = Backend.declined.getOrPut(me.id) { HashSet() }

    private fun self(me: Rec, courierId: String?) {
        if (courierId?.toIntOrNull() != me.id) throw HttpError(403, "Нельзя действовать от имени другого курьера")
    }

    /** Gives pool orders to the courier (after the balance check); the others' pools change. */
    private fun take(me: Rec, list: List<Rec>) {
        if (rules.b("allow_negative") != true && me.d("balance")!! < rules.d("min_balance")!!)
            throw HttpError(403, "Недостаточно средств на балансе. Пополните баланс, чтобы брать заказы")
        list.forEach { it.upd("courier_id", me.id); it.upd("status", "accepted"); push(me.id, "order_updated", obj("id" to it.id, "status" to "accepted")) }
        Backend.poolChanged(me.id)
    }

    private fun respond(me: Rec, o: Rec, courierId: String?, response: String?): JsonElement {
        self(me, courierId)
        if (response !in listOf("accepted", "declined")) throw HttpError(422, "Ответ должен быть accepted или declined", "response")
        if (!inPool(o) || o.id in declined(me)) throw HttpError(409, "Заказ уже недоступен")
        if (response == "declined") { declined(me) += o.id; push(me.id, "pool_updated", obj()) }
        else if (o.i("group_id") != null) throw HttpError(409, "Заказ входит в группу — примите группу целиком")
        else take(me, listOf(o))
        return JsonObject(o)
    }

    private fun acceptGroup(me: Rec, groupId: Int, courierId: String?): JsonElement {
        self(me, courierId)
        val list = orders.values.filter { it.i("group_id") == groupId }.ifEmpty { throw HttpError(404, "Группа не найдена") }
        if (!list.all { inPool(it) }) throw HttpError(409, "Группа уже недоступна")
        take(me, list)
        return obj("group_id" to groupId, "orders" to list)
    }

    private fun mine(me: Rec, id: Int) = findOrder(id).takeIf { it.i("courier_id") == me.id } ?: throw HttpError(403, "Заказ назначен другому курьеру")

    /** Every pickup of the group first, then the other stops, order by order. */
    private fun groupRoute(me: Rec, groupId: Int): JsonObject {
        val all = orders.values.filter { it.i("group_id") == groupId && (it.i("courier_id") == me.id || inPool(it)) }
            .sortedWith(compareBy({ it.i("group_priority") ?: Int.MAX_VALUE }, { it.id })).ifEmpty { throw HttpError(404, "Группа не найдена") }
            .flatMap { o -> Backend.stops(o).map { it + obj("order_id" to o.id) } }
        val points = all.filter { it.s("point_type") == "pickup" } + all.filter { it.s("point_type") != "pickup" }
        val km = Backend.pathKm(points)
        return obj("total_distance_km" to round1(km), "total_duration_min" to Backend.minutes(km), "route_coords" to points.map { listOf(it.d("lat"), it.d("lon")) },
            "points" to points.map { it.filterKeys { k -> k != "order_index" } + obj("point_type" to it.s("point_type")!!.replace("intermediate", "stop")) })
    }

    private fun outForDelivery(me: Rec, id: Int, courierId: String?): JsonElement {
        self(me, courierId); val o = mine(me, id)
        if (o.s("status") !in NEXT) throw HttpError(409, "Заказ уже завершён")
        o.upd("out_for_delivery", true)
        // One order of a group is out for delivery at a time: the group's others lose the flag.
        orders.values.filter { o.i("group_id") != null && it.i("group_id") == o.i("group_id") && it !== o }.forEach { it.upd("out_for_delivery", false) }
        push(me.id, "order_updated", obj("id" to id, "status" to o.s("status")))
        return JsonObject(o)
    }

    private fun setStatus(me: Rec, id: Int, status: String?): JsonElement {
        if (status !in LABELS) throw HttpError(422, "Неизвестный статус заказа", "status")
        val o = mine(me, id); val cur = o.s("status")!!
        if (status !in NEXT[cur].orEmpty()) throw HttpError(409, "Нельзя перевести заказ из статуса «${LABELS[cur]}» в «${LABELS[status]}»")
        o.upd("status", status)
        push(me.id, "order_updated", obj("id" to id, "status" to status))
        if (status == "delivered") {
            o.upd("delivered_at", now())
            Backend.setBalance(me.d("balance")!! - commission(me, o), null, me.id)
        }
        return JsonObject(o)
    }

    private fun commission(me: Rec, o: Rec) = round1((o.d("cost") ?: 0.0) * (me.d("commission_percent") ?: 0.0) / 100)

    // ── Courier ──

    private fun courierJson(c: Rec) = JsonObject(listOf("id", "phone", "first_name", "middle_name", "last_name", "status", "transport_type", "vehicle_type",
        "rating", "is_active", "current_lat", "current_lon", "balance", "commission_percent").associateWith { c[it] ?: j(null) } + obj("has_password" to (c["password"] != null)))

    private fun location(me: Rec, lat: Double?, lon: Double?): JsonObject {
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) throw HttpError(422, "Некорректные координаты", "lat")
        me.upd("current_lat", lat); me.upd("current_lon", lon)
        return obj("lat" to lat, "lon" to lon)
    }

    private fun deactivate(me: Rec): JsonObject {
        shift(me, "offline"); me.upd("is_active", false)
        access.values.removeIf { it.courierId == me.id }; Backend.refresh.values.removeIf { it.courierId == me.id }
        BackendServer.closeSessions(me.id)
        return courierJson(me)
    }

    /** online opens a shift, offline closes it. */
    private fun shift(me: Rec, status: String?): JsonObject {
        if (status !in listOf("online", "offline")) throw HttpError(422, "Статус должен быть online или offline", "status")
        val open = me["online_since"] != null
        if (status == "online" && !open) { me.upd("online_since", System.currentTimeMillis()); me.upd("shifts_count", me.i("shifts_count")!! + 1) }
        if (status == "offline" && open) { me.upd("shift_minutes", me.i("shift_minutes")!! + shiftNow(me)); me.remove("online_since") }
        me.upd("status", status)
        return courierJson(me)
    }

    private fun shiftNow(me: Rec) = me.d("online_since")?.let { ((System.currentTimeMillis() - it) / 60000).toInt() } ?: 0

    private fun earnings(me: Rec) = orders.values.filter { it.i("courier_id") == me.id && it.s("status") == "delivered" }.map { o ->
        val earned = o.d("cost") ?: 0.0; val fee = commission(me, o)
        obj("order_id" to o.id, "external_number" to o.s("external_id"), "address" to o.s("delivery_address"),
            "delivered_at" to o.s("delivered_at"), "earned" to earned, "commission" to fee, "net" to round1(earned - fee))
    }

    private fun stats(me: Rec): JsonObject {
        val today = ZonedDateTime.now(Backend.MSK)
        val items = earnings(me).map { it.d("earned")!! to OffsetDateTime.parse(it.s("delivered_at")).atZoneSameInstant(Backend.MSK) }
        fun sum(f: (ZonedDateTime) -> Boolean) = round1(items.filter { f(it.second) }.sumOf { it.first })
        val isToday = { t: ZonedDateTime -> t.toLocalDate() == today.toLocalDate() }
        val current = shiftNow(me); val total = me.i("shift_minutes")!! + current
        val years = Duration.between(OffsetDateTime.parse(me.s("registered_at")!!), today).toDays() / 365.25
        return obj("total_orders" to items.size, "total_earned" to sum { true }, "total_online_minutes" to total, "experience_years" to round1(years),
            "today_orders" to items.count { isToday(it.second) }, "today_earned" to sum(isToday),
            "month_earned" to sum { it.year == today.year && it.month == today.month }, "year_earned" to sum { it.year == today.year },
            "shifts_count" to me.i("shifts_count"), "total_shift_minutes" to total, "current_shift_minutes" to current, "rating" to me.d("rating"))
    }

    private fun balance(me: Rec): JsonObject {
        val zones = settings.arr("zones").map { it.jsonObject }.associateBy { it.i("zone_id") }
        val rows = me.arr("zone_balances").map { it.jsonObject }
        return JsonObject(rules + obj("balance" to me.d("balance"), "commission_percent" to me.d("commission_percent"),
            "primary_zone_id" to rows.firstOrNull { it.b("is_primary") == true }?.i("zone_id"),
            "zone_balances" to rows.map { z -> zones[z.i("zone_id")]!! + z + obj("is_primary" to (z.b("is_primary") == true)) }))
    }

    private fun topup(me: Rec, b: JsonObject): JsonObject {
        if (rules.b("topup_enabled") != true) throw HttpError(403, "Пополнение баланса недоступно")
        val amount = b.d("amount")?.takeIf { it > 0 } ?: throw HttpError(422, "Сумма пополнения должна быть больше нуля", "amount")
        val provider = b.s("provider")?.takeIf { p -> rules.arr("providers").any { it.jsonPrimitive.content == p } }
            ?: throw HttpError(422, "Способ оплаты недоступен", "provider")
        val zone = b.i("zone_id")?.also { if (Backend.zoneBalance(me, it) == null) throw HttpError(404, "Зона не найдена") }
        val id = nextId(Backend.payments.keys)
        Backend.payments[id] = obj("payment_id" to id, "courier_id" to me.id, "zone_id" to zone, "provider" to provider, "amount" to amount,
            "status" to "pending", "balance" to me.d("balance")).toMutableMap()
        return payment(me, id)
    }

    private fun payment(me: Rec, id: Int): JsonObject {
        val p = Backend.payments[id]?.takeIf { it.i("courier_id") == me.id } ?: throw HttpError(404, "Платёж не найден")
        return JsonObject(p.filterKeys { it !in listOf("courier_id", "zone_id") })
    }

    // ── Chat ──

    private fun chatType(t: String?) = t?.takeIf { it in listOf("operator", "client") } ?: throw HttpError(422, "Неизвестный тип чата", "chat_type")

    /** The chat's order: none for the operator chat, one of the courier's own for a client chat. */
    private fun chatOrder(me: Rec, type: String, orderId: String?): Int? {
        if (type == "operator") return null
        return mine(me, orderId?.toIntOrNull() ?: throw HttpError(422, "Не указан заказ", "order_id")).id
    }

    private fun unread(me: Rec, type: String, orderId: Int? = null) = Backend.messages.filter {
        it.i("courier_id") == me.id && it.s("chat_type") == type && (orderId == null || it.i("order_id") == orderId) &&
            it.s("sender_role") != "courier" && it.b("is_read") == false
    }

    /** The chat's messages; the other side's are read from now on. */
    private fun readChat(me: Rec, type: String, orderParam: String?): JsonElement {
        val orderId = chatOrder(me, type, orderParam)
        unread(me, type, orderId).forEach { it.upd("is_read", true) }
        return j(Backend.messages.filter { it.i("courier_id") == me.id && it.s("chat_type") == type && it.i("order_id") == orderId })
    }

    private fun writeChat(me: Rec, type: String, b: JsonObject): JsonElement {
        val text = required(b, "text", "Введите текст сообщения").trim()
        val id = Backend.addMessage(me.id, type, chatOrder(me, type, b.s("order_id")), "courier", "${me.s("first_name")} ${me.s("last_name")}", text)
        return JsonObject(Backend.messages.last { it.id == id })
    }
}
