/*
 * Courier login screen, driven by App.auth's StateFlows and locally remembered state. It first
 * fetches the auth config and shows a spinner until then. After that it shows exactly one step,
 * chosen in this order: a pending call check, code entry after an SMS was sent, the name step
 * while needsRegistration, or the phone form (with a password field if the server allows password
 * login). A LaunchedEffect keyed by the call check id polls every CALL_POLL_MS until the status
 * stops being pending, and verifyPurpose picks the endpoint. The requests themselves run in
 * helpers such as sendLoginSms and loginScreenSubmit, which receive the MutableState holders.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.ralvotor.courier.ApiService
import ru.ralvotor.courier.App

/** Интервал опроса подтверждения звонка. */
private const val CALL_POLL_MS = 2_000L

/**
 * Вход курьера: телефон и пароль (login-or-register) или, когда сервер не предлагает вход по
 * паролю, код из SMS / звонок. Шаг имени — пока `needsRegistration`.
 */
@Composable
fun LoginScreen() {
    val scope = rememberCoroutineScope()
    val needsRegistration by App.auth.needsRegistration.collectAsStateWithLifecycle()
    val error by App.auth.error.collectAsStateWithLifecycle()
    val isLoading by App.auth.isLoading.collectAsStateWithLifecycle()
    val callCheck by App.auth.callCheck.collectAsStateWithLifecycle()
    // This is kept as a State object rather than delegated, because it is passed whole to
    // loginScreenSubmit.
    val debugCode = App.auth.debugCode.collectAsStateWithLifecycle()

    var config by remember { mutableStateOf<ApiService.CourierAuthConfig?>(null) }
    // It holds digits only and starts with 7 once non-empty. phone adds the plus sign, so
    // "79000000000" becomes "+79000000000".
    val phoneRaw = remember { mutableStateOf("7") }
    val password = remember { mutableStateOf("") }
    val firstName = remember { mutableStateOf("") }
    val middleName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val codeSent = remember { mutableStateOf(false) }
    val verifyPurpose = remember { mutableStateOf("login") }
    val defaultMethod = remember { mutableStateOf("sms") }
    val phone = "+" + phoneRaw.value

    // config stays null, and only the spinner shows, until fetchAuthConfig returns. defaultMethod
    // is set first, so the form opens with the server's method selected.
    LaunchedEffect(Unit) {
        val cfg = App.auth.fetchAuthConfig()
        defaultMethod.value = cfg.defaultMethod
        config = cfg
    }
    // Опрос звонка: без пароля — verify-call, в потоке с паролем — confirm-password-call.
    LaunchedEffect(callCheck?.checkId) {
        // Because the effect is keyed by checkId, a new check restarts polling. When the check is
        // cleared, the key changes and the running loop is cancelled.
        if (callCheck == null) return@LaunchedEffect
        while (true) {
            delay(CALL_POLL_MS)
            val status = if (verifyPurpose.value == "login") App.auth.pollCallLogin()
            else App.auth.pollCallConfirm(
                password.value.trim(), firstName.value.trim().ifBlank { null },
                middleName.value.trim().ifBlank { null }, lastName.value.trim().ifBlank { null },
            )
            // Both "pending" and "call_pending" keep polling, and any other status ends the loop.
            // Example: two pending replies and then a final one make three requests over about 6
            // s.
            if (status != "pending" && status != "call_pending") break
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(32.dp))
        Text("Вход для курьера", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        val cfg = config
        if (cfg == null) {
            CircularProgressIndicator()
            // return@Column skips the rest of the column, including the error line, until the
            // config arrives.
            return@Column
        }
        val check = callCheck
        // The branch order sets priority: an active call check hides everything else, and a sent
        // code wins over the name step.
        when {
            check != null -> {
                Text("Позвоните на номер", color = Dc.textSecondary)
                Text(check.callPhonePretty.ifBlank { check.callPhone }, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Ждём звонок…", color = Dc.textSecondary)
                }
                if ("sms" in cfg.verifyMethods) TextButton(onClick = {
                    scope.launch {
                        // In the passwordless flow the call check is cancelled before SMS is
                        // requested. The other flow goes through loginScreenSendSms with the
                        // password and names.
                        if (verifyPurpose.value == "login") { App.auth.cancelCall(); sendLoginSms(phone, phoneRaw, verifyPurpose, code, codeSent) }
                        else loginScreenSendSms(phone, password, firstName, middleName, lastName, code, codeSent)
                    }
                }) { Text("Получить код по SMS") }
                TextButton(onClick = { App.auth.cancelCall() }) { Text("Отмена") }
            }
            codeSent.value -> {
                Text("Код отправлен на ${formatRuPhone(phoneRaw.value)}", color = Dc.textSecondary)
                LoginField(code, "Код из SMS", KeyboardType.NumberPassword)
                SubmitButton("Подтвердить", isLoading) {
                    // While registration is needed, the code is submitted together with the
                    // password and names. Otherwise the normal submit path handles it.
                    if (needsRegistration) submitLoginCode(phone, code.value.trim(), verifyPurpose, password, firstName, middleName, lastName)
                    else loginScreenSubmit(false, phone, firstName, lastName, verifyPurpose, middleName, password, defaultMethod, code, codeSent, debugCode, phoneRaw)
                }
                if ("call" in cfg.verifyMethods) TextButton(onClick = {
                    scope.launch { startCallOnly(phone, phoneRaw, code, codeSent) }
                }) { Text("Подтвердить звонком") }
                // This resets only the code step; the phone and password stay filled in.
                TextButton(onClick = { codeSent.value = false; code.value = "" }) { Text("Изменить номер") }
            }
            needsRegistration -> {
                Text("Новый курьер: как вас зовут?", color = Dc.textSecondary)
                LoginField(lastName, "Фамилия")
                LoginField(firstName, "Имя")
                LoginField(middleName, "Отчество")
                SubmitButton("Продолжить", isLoading) {
                    loginScreenSubmit(true, phone, firstName, lastName, verifyPurpose, middleName, password, defaultMethod, code, codeSent, debugCode, phoneRaw)
                }
            }
            else -> {
                OutlinedTextField(
                    value = phoneRaw.value,
                    onValueChange = { v ->
                        val d = v.filter(Char::isDigit)
                        phoneRaw.value = if (d.isEmpty()) "" else ("7" + if (d[0] == '7' || d[0] == '8') d.drop(1) else d).take(11)
                    },
                    label = { Text("Телефон") },
                    visualTransformation = RuPhoneVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (cfg.passwordLogin) {
                    LoginField(password, "Пароль", KeyboardType.Password)
                    // Method chips appear only when the server offers more than one method, and
                    // the choice is stored in defaultMethod for loginScreenSubmit.
                    if (cfg.verifyMethods.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        cfg.verifyMethods.forEach { m ->
                            FilterChip(
                                selected = defaultMethod.value == m,
                                onClick = { defaultMethod.value = m },
                                label = { Text(if (m == "call") "Подтвердить звонком" else "Код по SMS") },
                            )
                        }
                    }
                    SubmitButton("Войти", isLoading) {
                        loginScreenSubmit(false, phone, firstName, lastName, verifyPurpose, middleName, password, defaultMethod, code, codeSent, debugCode, phoneRaw)
                    }
                } else {
                    // Without password login, each offered method gets its own button. With an
                    // empty method list, no button appears.
                    if ("sms" in cfg.verifyMethods) SubmitButton("Получить код по SMS", isLoading) {
                        sendLoginSms(phone, phoneRaw, verifyPurpose, code, codeSent)
                    }
                    if ("call" in cfg.verifyMethods) SubmitButton("Войти по звонку", isLoading) {
                        startLoginCall(phone, phoneRaw, verifyPurpose, code, codeSent)
                    }
                }
            }
        }
        error?.let { Text(it, color = Dc.red) }
    }
}

@Composable
private fun LoginField(state: MutableState<String>, label: String, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SubmitButton(text: String, isLoading: Boolean, action: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each tap launches the action in this button's scope. The button is disabled while isLoading
    // is true, which blocks repeat taps once a request sets the flag.
    Button(onClick = { scope.launch { action() } }, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
        if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(text)
    }
}
