/*
 * Requests the login code by SMS instead of a pending call check, then passes the returned status
 * to handle, which updates the code field.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState
import ru.ralvotor.courier.App

/**
 * Cancels a pending call and requests the login code by SMS.
 */
internal suspend fun loginScreenSendSms(
    normalizedPhone: String,
    password: MutableState<String>,
    firstName: MutableState<String>,
    middleName: MutableState<String>,
    lastName: MutableState<String>,
    code: MutableState<String>,
    codeSent: MutableState<Boolean>,
) {
    App.auth.cancelCall()
    // Blank name fields are sent as null, not as empty strings.
    val result = App.auth.loginOrRegister(
        normalizedPhone,
        password.value.trim(),
        firstName.value.trim().ifBlank { null },
        middleName.value.trim().ifBlank { null },
        lastName.value.trim().ifBlank { null },
        "sms",
    )
    // For example, "sms_sent" clears the code and sets codeSent true.
    handle(code, codeSent, result)
}
