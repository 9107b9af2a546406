/*
 * Checks that the raw phone has exactly 11 characters, sets verifyPurpose to login, then asks
 * App.auth to send an SMS code.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState

import ru.ralvotor.courier.App

internal suspend fun sendLoginSms(
  normalizedPhone: String,
  phoneRaw: MutableState<String>,
  verifyPurpose: MutableState<String>,
  code: MutableState<String>,
  codeSent: MutableState<Boolean>,
) {
  if (phoneRaw.value.length != 11) {
    App.auth.error.value = "Введите номер полностью: +7 (9XX) XXX-XX-XX"
    return
  }
  verifyPurpose.value = "login"
  val ok = App.auth.sendSms(normalizedPhone)
  // If sending fails, code and codeSent keep their old values.
  if (ok) {
    code.value = ""
    codeSent.value = true
  }
}
