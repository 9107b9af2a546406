/*
 * Checks the raw phone length, sets verifyPurpose to login and starts a call through App.auth.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState

import ru.ralvotor.courier.App

internal suspend fun startLoginCall(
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
  val ok = App.auth.startCall(normalizedPhone)
  // A successful call clears the code and sets codeSent to false, while the SMS path sets it to
  // true.
  if (ok) {
    code.value = ""
    codeSent.value = false
  }
}
