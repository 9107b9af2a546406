/*
 * Submits an entered code: a verifyPurpose of login sends it for SMS verification, and any other
 * purpose sends it for password confirmation along with trimmed profile fields.
 */
package ru.ralvotor.courier.ui

import androidx.compose.runtime.MutableState

import ru.ralvotor.courier.App

internal suspend fun submitLoginCode(
  normalizedPhone: String,
  newCode: String,
  verifyPurpose: MutableState<String>,
  password: MutableState<String>,
  firstName: MutableState<String>,
  middleName: MutableState<String>,
  lastName: MutableState<String>,
) {
  if (verifyPurpose.value == "login") {
    App.auth.verifySms(normalizedPhone, newCode)
  } else {
    // Blank names become null: "  " trims to "" and is sent as null. The password is trimmed but
    // sent even when empty.
    App.auth.confirmPassword(
      normalizedPhone, newCode,
      password.value.trim(),
      firstName.value.trim().takeIf { it.isNotBlank() },
      middleName.value.trim().takeIf { it.isNotBlank() },
      lastName.value.trim().takeIf { it.isNotBlank() },
    )
  }
}
