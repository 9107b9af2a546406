package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.ralvotor.courier.App

/**
 * Submits the login form.
 *
 * In login mode it either validates the phone and password and starts the password flow,
 * or, once a code has been sent, verifies the entered code.
 * In registration mode it requires first and last name before registering or logging in.
 */
internal suspend fun loginScreenSubmit(
    needsRegistration: Boolean,
    normalizedPhone: String,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    verifyPurpose: MutableState<String>,
    middleName: MutableState<String>,
    password: MutableState<String>,
    defaultMethod: MutableState<String>,
    code: MutableState<String>,
    codeSent: MutableState<Boolean>,
    debugCode: State<String?>,
    phoneRaw: MutableState<String>,
) {
    when {
        !needsRegistration -> {
            if (codeSent.value) {
                // A blank entry falls back to the debug code, or to an empty string when there is
                // none.
                val codeValue = code.value.trim().ifEmpty { debugCode.value.orEmpty() }
                // Only the "login" purpose verifies by SMS; any other purpose confirms the
                // password, sending blank names as null.
                if (verifyPurpose.value == "login") {
                    App.auth.verifySms(normalizedPhone, codeValue)
                } else {
                    App.auth.confirmPassword(
                        normalizedPhone,
                        codeValue,
                        password.value.trim(),
                        firstName.value.trim().ifBlank { null },
                        middleName.value.trim().ifBlank { null },
                        lastName.value.trim().ifBlank { null },
                    )
                }
            } else {
                when {
                    // The raw phone must be exactly 11 characters long; otherwise no request is
                    // made.
                    phoneRaw.value.length != 11 ->
                        App.auth.error.value = "Введите номер полностью: +7 (9XX) XXX-XX-XX"
                    password.value.trim().length < 6 ->
                        App.auth.error.value = "Пароль минимум 6 символов"
                    else -> {
                        // Set before the request so the next code submission takes the
                        // confirmPassword path.
                        verifyPurpose.value = "password"
                        val result = App.auth.loginOrRegister(
                            normalizedPhone,
                            password.value.trim(),
                            method = defaultMethod.value,
                        )
                        handle(code, codeSent, result)
                    }
                }
            }
        }
        // Whitespace-only names count as missing.
        firstName.value.isBlank() || lastName.value.isBlank() ->
            App.auth.error.value = "Введите имя и фамилию"
        // The middle name is passed trimmed, possibly empty, rather than null.
        verifyPurpose.value == "login" ->
            App.auth.register(
                normalizedPhone,
                firstName.value.trim(),
                lastName.value.trim(),
                middleName.value.trim(),
            )
        else -> {
            // Uses the default method, while the SMS request always asks for "sms".
            val result = App.auth.loginOrRegister(
                normalizedPhone,
                password.value.trim(),
                firstName.value.trim(),
                middleName.value.trim(),
                lastName.value.trim(),
                defaultMethod.value,
            )
            handle(code, codeSent, result)
        }
    }
}

/**
 * Разбор статуса login-or-register: код отправлен по SMS — показать поле кода; ждём звонка —
 * поле кода скрыто (номер для звонка в App.auth.callCheck); нужен шаг имени — показать его.
 */
internal fun handle(code: MutableState<String>, codeSent: MutableState<Boolean>, result: String) {
    when (result) {
        "sms_sent" -> { code.value = ""; codeSent.value = true }
        "call_pending" -> { code.value = ""; codeSent.value = false }
        "need_name" -> App.auth.showNameStep()
    }
}
