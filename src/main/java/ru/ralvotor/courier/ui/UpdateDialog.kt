/*
 * Supports app update prompts: isNewerVersion compares dotted version strings, appInstalledVersion
 * reads the installed versionName, and UpdateDialog renders an AppUpdateInfo whose confirm button
 * opens the store link through openStore.
 */
package ru.ralvotor.courier.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ru.ralvotor.courier.App

/** numeric-aware version compare; true if remote is strictly newer than local */
internal fun isNewerVersion(remote: String, local: String): Boolean {
    // Pieces that are not numbers are dropped rather than read as zero, so "1.2-beta" becomes [1,
    // 2] and "1.x.3" becomes [1, 3].
    fun parts(s: String): List<Int> = s.trim().split(".", "-").mapNotNull { it.toIntOrNull() }
    val a = parts(remote)
    val b = parts(local)
    // Missing trailing parts count as 0, so "1.2" against "1.2.0" returns false, while "1.10"
    // against "1.9" compares 10 > 9 and returns true.
    val n = maxOf(a.size, b.size)
    for (i in 0 until n) {
        val av = a.getOrElse(i) { 0 }
        val bv = b.getOrElse(i) { 0 }
        if (av != bv) return av > bv
    }
    return false
}

/**
 * Any failure or a null versionName yields "0", so any remote version with a nonzero numeric part
 * compares as newer.
 */
internal fun appInstalledVersion(): String = runCatching {
    val ctx = App.getContext()
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
}.getOrDefault("0")

/**
 * A blank URL is ignored and launch failures are swallowed; FLAG_ACTIVITY_NEW_TASK lets the view
 * intent start from a non-Activity context.
 */
private fun openStore(url: String) {
    if (url.isBlank()) return
    runCatching {
        App.getContext().startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Composable
fun UpdateDialog(info: AppUpdateInfo, onDismiss: () -> Unit) {
    // When info.required is true, back or outside taps are ignored and no "later" button exists,
    // so opening the store is the only action, and it does not close the dialog.
    AlertDialog(
        onDismissRequest = { if (!info.required) onDismiss() },
        title = { Text(if (info.required) "Требуется обновление" else "Доступно обновление") },
        text = {
            Text(
                if (info.required) "Вышла новая версия ${info.latestVersion}. Для продолжения работы обновите приложение."
                else "Доступна новая версия ${info.latestVersion}. Рекомендуем обновиться."
            )
        },
        confirmButton = {
            TextButton(onClick = { openStore(info.storeUrl) }) { Text("Обновить") }
        },
        dismissButton = if (!info.required) ({
            TextButton(onClick = onDismiss) { Text("Позже") }
        }) else null
    )
}
