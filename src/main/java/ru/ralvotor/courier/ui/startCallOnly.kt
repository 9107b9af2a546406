/*
 * Checks the raw phone length, then starts a call through App.auth without touching verifyPurpose,
 * so a later code submission uses whatever purpose was set earlier.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState

import ru.ralvotor.courier.App

internal suspend fun startCallOnly(
  normalizedPhone: String,
  phoneRaw: MutableState<String>,
  code: MutableState<String>,
  codeSent: MutableState<Boolean>,
) {
  if (phoneRaw.value.length != 11) {
    App.auth.error.value = "Введите номер полностью: +7 (9XX) XXX-XX-XX"
    return
  }
  val ok = App.auth.startCall(normalizedPhone)
  if (ok) {
    code.value = ""
    codeSent.value = false
  }
}
