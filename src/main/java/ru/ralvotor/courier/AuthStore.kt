/*
 * Keeps the courier's session state in observable flows and runs the login, registration, call or
 * SMS verification, balance and top-up requests through ApiService. Most auth actions set
 * isLoading and clear error first, turn failures into error text with authErrorText, and reset
 * isLoading in finally. Every successful login path ends in completeLogin, which stores the
 * tokens, sets ApiService.token and loads the profile before isAuthenticated becomes true. A
 * pending call check stays in callCheck from startCall or loginOrRegister until a poll method
 * clears it on success, registration or error. checkAuth sets isInitialized once it finishes,
 * whatever the outcome.
 */
package ru.ralvotor.courier

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthStore {
    val isLoading = MutableStateFlow(false)
    val isInitialized = MutableStateFlow(false)
    val isAuthenticated = MutableStateFlow(false)
    val needsRegistration = MutableStateFlow(false)
    val courier = MutableStateFlow<Courier?>(null)
    val error = MutableStateFlow<String?>(null)
    val debugCode = MutableStateFlow<String?>(null)

    val balanceInfo = MutableStateFlow<BalanceInfo?>(null)
    /** Прозвон, ожидающий подтверждения звонка. */
    val callCheck = MutableStateFlow<ApiService.CallCheck?>(null)

    /** Незавершённый платёж пополнения. */
    val pendingTopup = MutableStateFlow<TopupPayment?>(null)

    /**
     * With no profile loaded the courier counts as active, because a null courier gives true.
     */
    val isActive: Boolean get() = courier.value?.isActive ?: true

    suspend fun checkAuth() {
        isLoading.value = true
        try {
            // With no stored access token nothing inside runs, so isAuthenticated keeps its
            // current value, but isInitialized is still set in finally.
            App.tokens.accessToken()?.let {
                ApiService.token = it
                courier.value = ApiService.getProfile()
                isAuthenticated.value = true
            }
        } catch (e: Exception) {
            val code = (e as? ApiException)?.code
            // Only a 401 discards the stored tokens. Any other failure, such as a network error,
            // still marks the session authenticated when a token is stored, and courier keeps its
            // previous value.
            if (code == 401) {
                App.tokens.clear()
                ApiService.token = null
                isAuthenticated.value = false
            } else if (App.tokens.accessToken() != null) {
                ApiService.token = App.tokens.accessToken()
                isAuthenticated.value = true
            } else {
                isAuthenticated.value = false
            }
        } finally {
            isInitialized.value = true
            isLoading.value = false
        }
    }

    suspend fun sendSms(phone: String): Boolean {
        isLoading.value = true; error.value = null
        return try {
            // The value returned by sendSms is kept in debugCode. True means the request did not
            // throw.
            debugCode.value = ApiService.sendSms(phone); true
        } catch (e: Exception) { error.value = authErrorText(e); false }
        finally { isLoading.value = false }
    }

    suspend fun verifySms(phone: String, code: String) {
        isLoading.value = true; error.value = null
        try {
            val r = ApiService.verifySms(phone, code)
            // Registration needed: no tokens are saved here, and the flow continues in register or
            // a name step.
            if (r.needsRegistration) {
                needsRegistration.value = true
            } else {
                val access = r.accessToken
                val refresh = r.refreshToken
                if (access == null || refresh == null) {
                    error.value = "Некорректный ответ сервера"
                    // This early return still passes through finally, so isLoading is reset.
                    return
                }
                completeLogin(access, refresh)
            }
        } catch (e: Exception) { error.value = authErrorText(e) }
        finally { isLoading.value = false }
    }

    /** Быстрый вход «телефон + пароль» минуя SMS. */
    suspend fun loginWithPassword(phone: String, password: String) {
        isLoading.value = true; error.value = null
        try {
            val (access, refresh) = ApiService.loginCourierPassword(phone, password)
            completeLogin(access, refresh)
        } catch (e: Exception) { error.value = authErrorText(e) }
        finally { isLoading.value = false }
    }

    /** Задать пароль текущему курьеру. Возвращает null при успехе, иначе текст ошибки. */
    suspend fun setPassword(password: String): String? {
        return try {
            ApiService.setCourierPassword(password)
            // A failed profile refresh is ignored, so the password still counts as saved and null
            // is returned.
            runCatching { courier.value = ApiService.getProfile() }
            null
        } catch (e: Exception) {
            (e as? ApiException)?.message ?: "Не удалось сохранить пароль"
        }
    }

    suspend fun register(phone: String, firstName: String, lastName: String, middleName: String = "") {
        isLoading.value = true; error.value = null
        try {
            val (access, refresh) = ApiService.registerCourier(phone, firstName, lastName, middleName)
            completeLogin(access, refresh)
        } catch (e: Exception) { error.value = authErrorText(e) }
        finally { isLoading.value = false }
    }

    // --- Единая форма «телефон + пароль».

    /** Настройки входа с повторными попытками; при неудаче — значения по умолчанию. */
    suspend fun fetchAuthConfig(): ApiService.CourierAuthConfig {
        // Up to three attempts with 800 ms between them and no wait after the last one, so at most
        // 1.6 s of delay is added. A config with empty verifyMethods counts as a failed attempt.
        repeat(3) { attempt ->
            val cfg = runCatching { ApiService.courierAuthConfig() }.getOrNull()
            if (cfg != null && cfg.verifyMethods.isNotEmpty()) return cfg
            if (attempt < 2) delay(800)
        }
        // Fallback used after all attempts fail: no password login, call verification by default,
        // minimum password length 3.
        return ApiService.CourierAuthConfig(passwordLogin = false, requireNameOnRegister = false,
            verifyMethods = listOf("call", "sms"), defaultMethod = "call", passwordMinLength = 3)
    }

    /** Курьер-вход/регистрация по телефону+паролю. Возвращает статус ответа
     *  или "error"; при наличии checkId сохраняет прозвон в callCheck. */
    suspend fun loginOrRegister(
        phone: String,
        password: String,
        firstName: String? = null,
        middleName: String? = null,
        lastName: String? = null,
        method: String? = null,
    ): String {
        isLoading.value = true; error.value = null
        return try {
            val r = ApiService.loginOrRegisterCourier(phone, password, firstName, middleName, lastName, method)
            debugCode.value = r.debugCode
            // callCheck is overwritten on every response, so a response without checkId clears any
            // earlier check. The pretty number falls back to callPhone, then to an empty string.
            callCheck.value = r.checkId?.let {
                ApiService.CallCheck(it, r.callPhone ?: "", r.callPhonePretty ?: r.callPhone ?: "", r.ttl)
            }
            val access = r.accessToken
            val refresh = r.refreshToken
            // A "logged_in" status that lacks either token does not log in, but that status is
            // still returned to the caller.
            if (r.status == "logged_in" && access != null && refresh != null) {
                completeLogin(access, refresh)
            }
            r.status
        } catch (e: Exception) {
            error.value = authErrorText(e); "error"
        }
        finally { isLoading.value = false }
    }

    /** Запросить прозвон на номер; результат сохраняется в callCheck. */
    suspend fun startCall(phone: String): Boolean {
        isLoading.value = true; error.value = null
        return try {
            callCheck.value = ApiService.sendCall(phone)
            true
        } catch (e: Exception) {
            error.value = authErrorText(e); false
        } finally { isLoading.value = false }
    }

    /** Подтверждение прозвона с паролем и именем. Возвращает "logged_in",
     *  статус ответа сервера или "error". */
    suspend fun pollCallConfirm(
        password: String, firstName: String? = null, middleName: String? = null, lastName: String? = null,
    ): String {
        // Unlike the other auth calls, this does not touch isLoading. With no pending check it
        // returns "error" without setting error.
        val ck = callCheck.value ?: return "error"
        return try {
            val r = ApiService.confirmPasswordCallCourier(ck.checkId, password, firstName, middleName, lastName)
            val access = r.accessToken
            val refresh = r.refreshToken
            if (r.status == "logged_in" && access != null && refresh != null) {
                completeLogin(access, refresh)
                callCheck.value = null
                "logged_in"
            } else {
                // Иной статус отдаём UI как есть.
                r.status
            }
        } catch (e: Exception) {
            // Any exception drops the check, so later polls return "error" until a new call is
            // started.
            error.value = authErrorText(e); callCheck.value = null; "error"
        }
    }

    /** Прозвон без пароля → verify-call.
     *  Возвращает "logged_in" | "need_register" | "pending" | "error". */
    suspend fun pollCallLogin(): String {
        val ck = callCheck.value ?: return "error"
        return try {
            val r = ApiService.verifyCall(ck.checkId)
            // "pending" is checked before the registration flag, so registration is reported only
            // once the call is no longer pending.
            if (r.status == "pending") return "pending"
            if (r.needsRegistration) {
                callCheck.value = null
                needsRegistration.value = true
                return "need_register"
            }
            val access = r.accessToken
            val refresh = r.refreshToken
            // A non-pending answer without both tokens is reported as "pending", not as an error,
            // and the check is kept for the next poll.
            if (access == null || refresh == null) return "pending"
            completeLogin(access, refresh)
            callCheck.value = null
            "logged_in"
        } catch (e: Exception) {
            error.value = authErrorText(e); callCheck.value = null; "error"
        }
    }

    fun cancelCall() { callCheck.value = null; error.value = null }

    /** Подтверждение по SMS-коду с паролем → confirm-password-sms. */
    suspend fun confirmPassword(
        phone: String, code: String, password: String,
        firstName: String? = null, middleName: String? = null, lastName: String? = null,
    ) {
        isLoading.value = true; error.value = null
        try {
            val (access, refresh) = ApiService.confirmPasswordSmsCourier(phone, code, password, firstName, middleName, lastName)
            completeLogin(access, refresh)
        } catch (e: Exception) { error.value = authErrorText(e) }
        finally { isLoading.value = false }
    }

    /** Показать шаг «введи имя». */
    fun showNameStep() { needsRegistration.value = true; error.value = null }

    /**
     * Tokens are saved and ApiService.token is set before the profile request. If getProfile
     * throws, they stay stored while isAuthenticated stays false, and the caller's catch records
     * the error.
     */
    private suspend fun completeLogin(access: String, refresh: String) {
        App.tokens.saveTokens(access, refresh)
        ApiService.token = access
        courier.value = ApiService.getProfile()
        isAuthenticated.value = true
        needsRegistration.value = false
    }

    /**
     * The courier is replaced with the server's answer. isLoading is not changed here.
     */
    suspend fun updateStatus(status: String) {
        try { courier.value = ApiService.updateCourierStatus(status) }
        catch (e: Exception) { error.value = authErrorText(e) }
    }

    /** Подтянуть баланс; сбой запроса игнорируется. */
    suspend fun loadBalance() {
        runCatching { balanceInfo.value = ApiService.getBalance() }
    }

    /** Создать платёж пополнения и запомнить его как незавершённый. */
    suspend fun createTopup(amount: Double, provider: String, zoneId: Int? = null): TopupPayment {
        // Exceptions reach the caller, and pendingTopup is set only when creation succeeds.
        val p = ApiService.createTopup(amount, provider, zoneId)
        pendingTopup.value = p
        return p
    }

    /** Опрос незавершённого платежа: пока pending — сохраняем обновлённый;
     *  иначе сбрасываем, а при успехе обновляем баланс. */
    suspend fun checkTopup(): TopupPayment? {
        val p = pendingTopup.value ?: return null
        val now = ApiService.checkTopup(p.paymentId)
        // Any status other than "pending" ends tracking. For example, "succeeded" clears
        // pendingTopup and reloads the balance, while any other final status only clears it.
        if (now.status != "pending") { pendingTopup.value = null
            if (now.status == "succeeded") loadBalance() }
        else pendingTopup.value = now
        return now
    }

    /** Проставить общий баланс; если баланс ещё не загружен — загрузить полностью. */
    fun applyBalance(balance: Double) {
        val cur = balanceInfo.value
        // Only the total balance changes. Zone rows and other fields keep their loaded values.
        if (cur != null) balanceInfo.value = cur.copy(balance = balance)
        else App.scope.launch { loadBalance() }
    }

    /** То же для баланса зоны; зона не найдена или баланс не загружен — полная загрузка. */
    fun applyZoneBalance(zoneId: Int, balance: Double) {
        val cur = balanceInfo.value
        // The reload is launched on App.scope and not awaited, so balanceInfo stays null until it
        // completes.
        if (cur == null) { App.scope.launch { loadBalance() }; return }
        val rows = cur.zoneBalances
        // An unknown zoneId triggers a full reload rather than adding a new row.
        if (rows.none { it.zoneId == zoneId }) { App.scope.launch { loadBalance() }; return }
        balanceInfo.value = cur.copy(zoneBalances = rows.map {
            if (it.zoneId == zoneId) it.copy(balance = balance) else it
        })
    }

    /**
     * Only tokens, authentication, the registration flag and the courier are reset. balanceInfo,
     * pendingTopup, callCheck and error keep their values.
     */
    fun logout() {
        App.tokens.clear()
        ApiService.token = null
        isAuthenticated.value = false
        needsRegistration.value = false
        courier.value = null
        // Сессия завершена — отключаем WS.
        App.ws.disconnect()
    }

    /** 401: при активной сессии — выход на экран входа; повторные вызовы
     *  после выхода игнорируются. */
    fun handleUnauthorized() {
        if (!isAuthenticated.value) return
        // error is cleared before logging out, so no earlier message remains after the forced
        // exit.
        error.value = null
        logout()
    }

    suspend fun deleteAccount() {
        // logout runs only if deactivateAccount returns normally. Its exception goes to the caller
        // and the session stays active.
        ApiService.deactivateAccount(); logout()
    }
}
