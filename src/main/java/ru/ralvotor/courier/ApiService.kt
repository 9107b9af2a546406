/*
 * Wraps the courier backend's JSON-over-HTTP API. Each public suspend method builds a JSON body or
 * query map, sends it through request, and decodes the reply, either into model classes through
 * parse or by reading single fields from a JsonObject. request moves the work onto the IO
 * dispatcher and hands it to requestWithRefresh. executeOnce makes one blocking OkHttp call with
 * an explicit bearer token and returns the status code and body. The shared token field holds the
 * current access token, and refreshTokenSingleFlight, guarded by refreshMutex, is the one place
 * here that replaces it.
 */
package ru.ralvotor.courier

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ApiService {
    /**
     * Current access token. It is volatile so that a value written by a refresh on one IO thread
     * is seen by requests and refresh checks running on other threads. It is null before login.
     */
    @Volatile
    var token: String? = null
    /**
     * One client shared by executeOnce and the refresh call, so both use the same connection pool.
     * A connect timeout of 15 s and a read timeout of 30 s make a stalled call fail with an
     * exception rather than hang.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. coerceInputValues
     * turns a JSON null for a non-nullable property that has a default into that default.
     * isLenient accepts loosely formatted JSON such as unquoted strings.
     */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    /**
     * Content type for every request body built in this object, including the refresh call.
     */
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Makes refreshes run one at a time. A coroutine that waits here sees the result of the
     * refresh that ran before it.
     */
    private val refreshMutex = Mutex()

    /**
     * SUCCESS means the token is usable now. INVALID means no stored refresh token, or the server
     * rejected it with 401. TRANSIENT covers every other failure: a non-2xx status, a body without
     * both tokens, or an exception.
     */
    internal enum class RefreshOutcome { SUCCESS, INVALID, TRANSIENT }

    internal suspend fun request(
        path: String,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: String? = null,
        allowRefresh: Boolean = true
    ): String = withContext(Dispatchers.IO) {
        // 401 → single-flight refresh → one retry; see requestWithRefresh.
        requestWithRefresh(path, method, query, body, allowRefresh)
    }

    /**
     * Понятный пользователю текст ошибки: сообщение из ответа сервера, если оно есть,
     * иначе текст по HTTP-коду.
     */
    internal fun friendlyError(code: Int, body: String): String {
        // A server-provided message always wins over the status-based text. For example, a 404
        // whose body is {"message":"Order closed"} yields "Order closed".
        parseServerMessage(body)?.let { return it }
        // Branches are tested in order. 400 and 422 share one text, any 5xx code maps to the
        // server-error text, and codes such as 418 or 0 fall to the generic retry text.
        return when {
            code == 400 || code == 422 -> "Проверьте введённые данные"
            code == 401 -> "Неверный код или срок его действия истёк"
            code == 403 -> "Доступ запрещён"
            code == 404 -> "Не найдено"
            code == 409 -> "Конфликт данных"
            code == 429 -> "Слишком много попыток. Попробуйте позже"
            code in 500..599 -> "Ошибка сервера. Попробуйте позже"
            else -> "Не удалось выполнить запрос. Попробуйте ещё раз"
        }
    }

    /**
     * Returns null rather than throwing whenever nothing usable is found, so friendlyError can
     * fall back to the status code.
     */
    private fun parseServerMessage(body: String): String? {
        val trimmed = body.trim()
        // Bodies that do not start with "{" are skipped without parsing, for example an HTML error
        // page, plain text or a top-level JSON array.
        if (trimmed.isEmpty() || !trimmed.startsWith("{")) return null
        // Malformed JSON, or a top-level value that is not an object, returns null instead of
        // propagating the parse exception.
        val obj = try { json.parseToJsonElement(trimmed).jsonObject } catch (_: Exception) { return null }
        // detail — массив объектов с полем msg: берём первое непустое msg.
        (obj["detail"] as? JsonArray)?.forEach { el ->
            (el as? JsonObject)?.get("msg")?.jsonPrimitive?.content?.let {
                // The first non-blank msg wins. For {"detail":[{"msg":""},{"msg":"bad phone"}]}
                // the result is "bad phone".
                if (it.isNotBlank()) return it
            }
        }
        // Затем строковые поля detail, message, error.
        for (key in listOf("detail", "message", "error")) {
            ((obj[key] as? JsonPrimitive)?.content)?.let {
                // A JSON null is a JsonPrimitive whose content is the text "null", so that text is
                // rejected. For {"detail":null,"message":"x"} the result is "x".
                if (it.isNotBlank() && it != "null") return it
            }
        }
        // Reached when detail is an array with no usable msg and none of the three keys holds a
        // non-blank string.
        return null
    }

    /** Один HTTP-вызов с явным bearer-токеном (без рефреша). */
    internal fun executeOnce(
        path: String,
        method: String,
        query: Map<String, String>,
        body: String?,
        authToken: String?
    ): Pair<Int, String> {
        // The path is appended directly to a fixed HTTPS base, so it must begin with "/". Query
        // values are added through addQueryParameter, which percent-encodes them.
        val urlBuilder = "https://operator.courier.example$path".toHttpUrl().newBuilder()
        // Keys are added in the map's iteration order. Values are sent as given.
        query.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }
        val requestBuilder = Request.Builder().url(urlBuilder.build())
        // With a null token the request goes out with no Authorization header.
        authToken?.let { requestBuilder.header("Authorization", "Bearer $it") }
        // Only GET is sent without a body. Any other method gets the given body, or "{}" when it
        // is null. This is why bodiless POST calls such as respondOrder and deactivateAccount
        // still send a JSON body.
        if (method == "GET") requestBuilder.get()
        else requestBuilder.method(method, (body ?: "{}").toRequestBody(JSON_MEDIA))
        // execute blocks the calling thread. use closes the response after the body is read, and
        // non-2xx codes are returned as data, not thrown.
        client.newCall(requestBuilder.build()).execute().use { response ->
            return response.code to (response.body?.string() ?: "")
        }
    }

    /** Single-flight рефреш: через refresh_token получить новую пару access+refresh. Сериализован mutex-ом. */
    internal suspend fun refreshTokenSingleFlight(staleToken: String): RefreshOutcome =
        refreshMutex.withLock {
            // Уже обновлён параллельным запросом — просто повторим под новым токеном.
            val now = token
            // Example: a request fails with 401 under token "A". While it waits for the mutex,
            // another coroutine refreshes the token to "B". Now token is "B", which differs from
            // "A", so this call reports SUCCESS and makes no second refresh. A null token falls
            // through to a real refresh.
            if (now != null && now != staleToken) return@withLock RefreshOutcome.SUCCESS
            // When App.tokens holds no refresh token, the result is INVALID and no network call is
            // made.
            val refresh = App.tokens.refreshToken() ?: return@withLock RefreshOutcome.INVALID
            // Every exception inside, including network errors and JSON decoding errors, becomes
            // TRANSIENT.
            try {
                // The refresh token is placed in a JsonPrimitive, so any quotes in it are escaped.
                val body = json.encodeToString(buildJsonObject { put("refresh_token", JsonPrimitive(refresh)) })
                // This call goes straight through the client without an Authorization header, and
                // it never re-enters request, so it cannot trigger another refresh.
                val req = Request.Builder()
                    .url("https://operator.courier.example/api/v1/auth/refresh")
                    .post(body.toRequestBody(JSON_MEDIA)).build()
                client.newCall(req).execute().use { resp ->
                    when {
                        // Only 401 marks the refresh token as rejected. Codes such as 500 or 429
                        // are treated as temporary.
                        resp.code == 401 -> RefreshOutcome.INVALID
                        !resp.isSuccessful -> RefreshOutcome.TRANSIENT
                        else -> {
                            val text = resp.body?.string() ?: ""
                            val data = json.decodeFromString(JsonObject.serializer(), text)
                            val newAccess = data["access_token"]?.jsonPrimitive?.content
                            val newRefresh = data["refresh_token"]?.jsonPrimitive?.content
                            // A 2xx reply missing either token, or holding an empty one, is
                            // treated as TRANSIENT, and the stored pair is left as it was.
                            if (newAccess.isNullOrEmpty() || newRefresh.isNullOrEmpty()) {
                                RefreshOutcome.TRANSIENT
                            } else {
                                // The new pair is saved through App.tokens first, then the
                                // in-memory token is set, then App.ws receives the new access
                                // token.
                                App.tokens.saveTokens(newAccess, newRefresh)
                                token = newAccess
                                App.ws.updateToken(newAccess)
                                RefreshOutcome.SUCCESS
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                RefreshOutcome.TRANSIENT
            }
        }

    /**
     * Reified, so the target type comes from the call site, for example List<Order>. It throws if
     * the text does not match that type.
     */
    private inline fun <reified T> parse(text: String): T = json.decodeFromString(text)

    // ── Auth ──
    suspend fun sendSms(phone: String): String? {
        // Encoding the phone with the String serializer produces a quoted JSON literal with its
        // characters escaped.
        val body = """{"phone":${json.encodeToString(String.serializer(), phone)}}"""
        val text = request("/api/v1/auth/send-sms", "POST", body = body)
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        // Returns null when the reply has no debug_code field.
        return obj["debug_code"]?.jsonPrimitive?.content
    }

    /**
     * status defaults to null, and only verifyCall fills it.
     */
    data class VerifyResult(val needsRegistration: Boolean, val accessToken: String?, val refreshToken: String?, val status: String? = null)

    suspend fun verifySms(phone: String, code: String): VerifyResult {
        val body = json.encodeToString(buildJsonObject {
            put("phone", JsonPrimitive(phone))
            put("code", JsonPrimitive(code))
        })
        val text = request("/api/v1/auth/verify-sms", "POST", body = body)
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        /**
         * A missing needs_registration means false. Each token is null when its field is absent.
         */
        return VerifyResult(
            obj["needs_registration"]?.jsonPrimitive?.boolean ?: false,
            obj["access_token"]?.jsonPrimitive?.content,
            obj["refresh_token"]?.jsonPrimitive?.content
        )
    }

    suspend fun registerCourier(phone: String, firstName: String, lastName: String, middleName: String = ""): Pair<String, String> {
        val body = json.encodeToString(buildJsonObject {
            put("phone", JsonPrimitive(phone))
            put("first_name", JsonPrimitive(firstName))
            put("last_name", JsonPrimitive(lastName))
            // A blank middle name is left out of the body entirely rather than sent as an empty
            // string.
            if (middleName.isNotBlank()) put("middle_name", JsonPrimitive(middleName))
        })
        val text = request("/api/v1/auth/register-courier", "POST", body = body)
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        // Both tokens are required, and a missing one throws NullPointerException. The pair is
        // ordered access token first, then refresh token.
        return obj["access_token"]!!.jsonPrimitive.content to obj["refresh_token"]!!.jsonPrimitive.content
    }

    // ── Password auth ──

    suspend fun loginCourierPassword(phone: String, password: String): Pair<String, String> {
        val body = json.encodeToString(buildJsonObject {
            put("phone", JsonPrimitive(phone))
            put("password", JsonPrimitive(password))
        })
        val text = request("/api/v1/auth/login-courier-password", "POST", body = body)
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        // Same rule as in registerCourier: both fields must be present, and the order is access
        // token, then refresh token.
        return obj["access_token"]!!.jsonPrimitive.content to obj["refresh_token"]!!.jsonPrimitive.content
    }

    /**
     * Публичный конфиг каналов входа. При любой ошибке запроса или разбора
     * возвращается конфиг по умолчанию со звонком и SMS.
     */
    data class CourierAuthConfig(
        val passwordOnly: Boolean = false,
        val registrationDisabled: Boolean = false,
        val verifyMethods: List<String> = listOf("sms"),
        val defaultMethod: String = "sms",
        val passwordLogin: Boolean = false,
        val requireNameOnRegister: Boolean = false,
        val passwordMinLength: Int = 3
    )

    /**
     * Two different fallbacks apply. A successful reply that lacks a field gets that field's
     * default here, such as ["sms"] or a minimum length of 3. A failed request or parse gets the
     * whole fallback object in the catch block.
     */
    suspend fun courierAuthConfig(): CourierAuthConfig = try {
        val text = request("/api/v1/auth/courier/config", "GET")
        val obj = json.parseToJsonElement(text).jsonObject
        CourierAuthConfig(
            passwordOnly = obj["password_only"]?.jsonPrimitive?.booleanOrNull ?: false,
            registrationDisabled = obj["registration_disabled"]?.jsonPrimitive?.booleanOrNull ?: false,
            verifyMethods = obj["verify_methods"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: listOf("sms"),
            defaultMethod = obj["default_verify_method"]?.jsonPrimitive?.contentOrNull ?: "sms",
            passwordLogin = obj["password_login"]?.jsonPrimitive?.booleanOrNull ?: false,
            requireNameOnRegister = obj["require_name_on_register"]?.jsonPrimitive?.booleanOrNull ?: false,
            passwordMinLength = obj["password_min_length"]?.jsonPrimitive?.intOrNull ?: 3
        )
    } catch (_: Exception) {
        CourierAuthConfig(verifyMethods = listOf("call", "sms"), defaultMethod = "call")
    }

    /**
     * ttl is a count of seconds only if the server sends it that way. The code itself only
     * defaults it to 300.
     */
    data class CallCheck(val checkId: String, val callPhone: String, val callPhonePretty: String, val ttl: Int)

    /**
     * check_id is mandatory and throws when absent. A missing or non-integer ttl becomes 300, and
     * missing phone fields become empty strings.
     */
    suspend fun sendCall(phone: String): CallCheck {
        val body = json.encodeToString(buildJsonObject { put("phone", JsonPrimitive(phone)) })
        val text = request("/api/v1/auth/send-call", "POST", body = body)
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        return CallCheck(
            checkId = obj["check_id"]!!.jsonPrimitive.content,
            callPhone = obj["call_phone"]?.jsonPrimitive?.content ?: "",
            callPhonePretty = obj["call_phone_pretty"]?.jsonPrimitive?.content ?: "",
            ttl = obj["ttl"]?.jsonPrimitive?.intOrNull ?: 300
        )
    }

    suspend fun verifyCall(checkId: String): VerifyResult {
        val body = json.encodeToString(buildJsonObject { put("check_id", JsonPrimitive(checkId)) })
        val text = request("/api/v1/auth/verify-call", "POST", body = body)
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        // Unlike verifySms, this also reads status, and contentOrNull turns a JSON null into a
        // Kotlin null.
        return VerifyResult(
            obj["needs_registration"]?.jsonPrimitive?.boolean ?: false,
            obj["access_token"]?.jsonPrimitive?.content,
            obj["refresh_token"]?.jsonPrimitive?.content,
            obj["status"]?.jsonPrimitive?.contentOrNull
        )
    }

    data class CourierLoginOrRegisterResult(
        val status: String,
        val reason: String?,
        val debugCode: String?,
        val accessToken: String?,
        val refreshToken: String?,
        val checkId: String? = null,
        val callPhone: String? = null,
        val callPhonePretty: String? = null,
        val ttl: Int = 300,
        val methods: List<String> = emptyList()
    )

    /**
     * Only non-blank name parts are sent. A missing status becomes "", and debugCode is always
     * null for this flow.
     */
    suspend fun confirmPasswordCallCourier(checkId: String, password: String, firstName: String? = null, middleName: String? = null, lastName: String? = null): CourierLoginOrRegisterResult {
        val body = json.encodeToString(buildJsonObject {
            put("check_id", JsonPrimitive(checkId))
            put("password", JsonPrimitive(password))
            if (!firstName.isNullOrBlank()) put("first_name", JsonPrimitive(firstName))
            if (!middleName.isNullOrBlank()) put("middle_name", JsonPrimitive(middleName))
            if (!lastName.isNullOrBlank()) put("last_name", JsonPrimitive(lastName))
        })
        val text = request("/api/v1/auth/confirm-password-call", "POST", body = body)
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        return CourierLoginOrRegisterResult(
            status = obj["status"]?.jsonPrimitive?.content ?: "",
            reason = obj["reason"]?.jsonPrimitive?.contentOrNull,
            debugCode = null,
            accessToken = obj["access_token"]?.jsonPrimitive?.content,
            refreshToken = obj["refresh_token"]?.jsonPrimitive?.content
        )
    }

    /**
     * method is sent whenever it is non-null, even when blank. The name parts are sent only when
     * non-blank.
     */
    suspend fun loginOrRegisterCourier(phone: String, password: String, firstName: String? = null, middleName: String? = null, lastName: String? = null, method: String? = null): CourierLoginOrRegisterResult {
        val body = json.encodeToString(buildJsonObject {
            put("phone", JsonPrimitive(phone))
            put("password", JsonPrimitive(password))
            if (!firstName.isNullOrBlank()) put("first_name", JsonPrimitive(firstName))
            if (!middleName.isNullOrBlank()) put("middle_name", JsonPrimitive(middleName))
            if (!lastName.isNullOrBlank()) put("last_name", JsonPrimitive(lastName))
            if (method != null) put("method", JsonPrimitive(method))
        })
        val text = request("/api/v1/auth/login-or-register-courier", "POST", body = body)
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        // debug_code is checked for JsonNull explicitly, so a JSON null becomes null rather than
        // the text "null". A missing ttl is 300, and a missing methods list is empty.
        return CourierLoginOrRegisterResult(
            status = obj["status"]?.jsonPrimitive?.content ?: "",
            reason = obj["reason"]?.jsonPrimitive?.contentOrNull,
            debugCode = obj["debug_code"]?.let { if (it is JsonNull) null else it.jsonPrimitive.contentOrNull },
            accessToken = obj["access_token"]?.jsonPrimitive?.content,
            refreshToken = obj["refresh_token"]?.jsonPrimitive?.content,
            checkId = obj["check_id"]?.jsonPrimitive?.contentOrNull,
            callPhone = obj["call_phone"]?.jsonPrimitive?.contentOrNull,
            callPhonePretty = obj["call_phone_pretty"]?.jsonPrimitive?.contentOrNull,
            ttl = obj["ttl"]?.jsonPrimitive?.intOrNull ?: 300,
            methods = obj["methods"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        )
    }

    suspend fun confirmPasswordSmsCourier(phone: String, code: String, password: String, firstName: String? = null, middleName: String? = null, lastName: String? = null): Pair<String, String> {
        val body = json.encodeToString(buildJsonObject {
            put("phone", JsonPrimitive(phone))
            put("code", JsonPrimitive(code))
            put("password", JsonPrimitive(password))
            if (!firstName.isNullOrBlank()) put("first_name", JsonPrimitive(firstName))
            if (!middleName.isNullOrBlank()) put("middle_name", JsonPrimitive(middleName))
            if (!lastName.isNullOrBlank()) put("last_name", JsonPrimitive(lastName))
        })
        val text = request("/api/v1/auth/confirm-password-sms-courier", "POST", body = body)
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        // Both tokens are required, and the returned pair is access token first.
        return obj["access_token"]!!.jsonPrimitive.content to obj["refresh_token"]!!.jsonPrimitive.content
    }

    /**
     * The response body is ignored. Errors surface only as whatever request throws.
     */
    suspend fun setCourierPassword(password: String) {
        val body = json.encodeToString(buildJsonObject { put("password", JsonPrimitive(password)) })
        request("/api/v1/auth/courier/set-password", "POST", body = body)
    }

    // ── Orders ──
    suspend fun getMyOrders(): List<Order> = parse(request("/api/v1/orders/courier/my"))
    suspend fun getPublishedOrders(): List<Order> = parse(request("/api/v1/orders/courier/published"))
    /**
     * The third positional argument of request is query, so courier_id and response travel as URL
     * parameters, and the POST body becomes "{}".
     */
    suspend fun respondOrder(id: Int, courierId: Int, response: String) {
        request("/api/v1/orders/$id/respond", "POST", mapOf("courier_id" to courierId.toString(), "response" to response))
    }
    suspend fun acceptGroup(groupId: Int, courierId: Int) {
        request("/api/v1/orders/groups/$groupId/accept", "POST", mapOf("courier_id" to courierId.toString()))
    }
    suspend fun getGroupRoute(groupId: Int): GroupRoute = parse(request("/api/v1/orders/groups/$groupId/route"))

    /**
     * courier_id goes in the query string. The reply is decoded as the updated Order.
     */
    suspend fun setOutForDelivery(id: Int, courierId: Int): Order =
        parse(request("/api/v1/orders/$id/out-for-delivery", "POST", mapOf("courier_id" to courierId.toString())))

    suspend fun checkAppVersion(): AppVersionInfo =
        parse(request("/api/v1/app-version"))
    /**
     * The status text is placed between quotes without passing through the serializer.
     */
    suspend fun updateOrderStatus(id: Int, status: String): Order =
        parse(request("/api/v1/orders/$id/status", "PUT", body = """{"status":"$status"}"""))
    // Точки маршрута заказа; точки, где меньше двух чисел, отбрасываются.
    suspend fun getRouteGeometry(orderId: Int): List<List<Double>> {
        // Example: route_coords [["a",1,2],[5],"x"] yields [[1.0,2.0]]. Entries that are not
        // numbers are removed before the size check. [5] then has too few values, and "x" is not
        // an array. A missing or non-array route_coords yields an empty list.
        val obj = json.decodeFromString(JsonObject.serializer(), request("/api/v1/orders/$orderId/route"))
        val coords = obj["route_coords"] as? JsonArray ?: return emptyList()
        return coords.mapNotNull { el ->
            (el as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toDoubleOrNull() }
                ?.takeIf { it.size >= 2 }
        }
    }

    // ── Tracking ──
    suspend fun updateLocation(lat: Double, lon: Double) {
        // The doubles are written through their toString form, for example 55.75 and 37.61.
        request("/api/v1/tracking/location", "POST", body = """{"lat":$lat,"lon":$lon}""")
    }

    // ── Profile ──
    suspend fun getProfile(): Courier = parse(request("/api/v1/couriers/profile"))
    suspend fun deactivateAccount() {
        // A POST with no body, so executeOnce sends "{}". The reply is ignored.
        request("/api/v1/couriers/profile/deactivate", "POST")
    }
    suspend fun updateCourierStatus(status: String): Courier = parse(request("/api/v1/couriers/profile/status", "PATCH", body = """{"status":"$status"}"""))
    suspend fun registerPushToken(token: String, platform: String) {
        // Both the token and the platform are encoded as JSON string literals, so quotes and
        // backslashes inside them are escaped.
        request("/api/v1/couriers/profile/push-token", "POST", body = """{"token":${json.encodeToString(String.serializer(),token)},"platform":${json.encodeToString(String.serializer(),platform)}}""")
    }

    // ── Earnings ──
    suspend fun getEarnings(): CourierEarnings = parse(request("/api/v1/couriers/profile/stats"))
    /**
     * Decodes the wrapper response and returns only its items list.
     */
    suspend fun getEarningsDetail(): List<CourierEarningItem> =
        parse<CourierEarningsDetailResponse>(request("/api/v1/couriers/profile/earnings-detail")).items
    suspend fun getBalance(): BalanceInfo = parse(request("/api/v1/couriers/profile/balance"))
    suspend fun createTopup(amount: Double, provider: String, zoneId: Int? = null): TopupPayment =
        parse(request("/api/v1/couriers/profile/balance/topup", "POST", body = """{"amount":$amount,"provider":"$provider"${if (zoneId != null) ",\"zone_id\":$zoneId" else ""}}"""))
    suspend fun checkTopup(paymentId: Int): TopupPayment =
        parse(request("/api/v1/couriers/profile/balance/topup/$paymentId"))

    // ── Chat ──
    suspend fun getChatMessages(chatType: String, orderId: Int? = null): List<ChatMessage> {
        val params = mutableMapOf("chat_type" to chatType)
        // order_id is sent only for order-scoped chats. Without it, only chat_type goes in the
        // query string.
        if (orderId != null) params["order_id"] = orderId.toString()
        return parse(request("/api/v1/chat/courier/messages", query = params))
    }

    suspend fun sendChatMessage(chatType: String, text: String, orderId: Int? = null): ChatMessage {
        val body = buildJsonObject {
            put("text", JsonPrimitive(text))
            if (orderId != null) put("order_id", JsonPrimitive(orderId))
        }
        // chat_type travels in the query string, while text and the optional order_id go in the
        // JSON body.
        val query = mapOf("chat_type" to chatType)
        return parse(request("/api/v1/chat/courier/messages", "POST", query = query, body = json.encodeToString(JsonObject.serializer(), body)))
    }

    data class ChatUnread(val client: Int, val operator: Int)
    suspend fun getChatUnread(): ChatUnread {
        val text = request("/api/v1/chat/courier/unread-count")
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        /**
         * Reading the content and then toIntOrNull accepts both 3 and "3". A missing or
         * non-numeric count becomes 0.
         */
        return ChatUnread(
            client = obj["client"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            operator = obj["operator"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        )
    }

    // ── Maps Config ──
    suspend fun getMapsConfig(): List<MapCity> {
        val text = request("/api/v1/maps/config")
        val obj = json.decodeFromString(JsonObject.serializer(), text)
        // A reply without cities yields an empty list. A present but malformed cities value throws
        // during decoding.
        val citiesEl = obj["cities"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(MapCity.serializer()), citiesEl)
    }
}
